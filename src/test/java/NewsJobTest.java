/*
 * Checks the text that each news job class extracts from an article page, and how collecting skips
 * seen entries and retries pages without text. Every test writes its config with shut market
 * hours, so Fixture.execute only configures the job, and collect is then called directly, without
 * the market check. The saved message file is parsed and the content of its first text element
 * compared.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class NewsJobTest {

	/**
	 * Serves one page, collects the feed with the job and gives the text of the message saved.
	 */
	private String text(NewsJob job, String txt_cls, String body) throws Exception {
		// The class name serves as eye id, rss name and site, so each class has its own folder and
		// page title.
		String id = job.getClass().getName();
		Fixture.page(id, "1", body);
		File out = Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY, Fixture.news(id, job.getClass(), id, txt_cls));
		Fixture.execute(job, id).collect();
		// Only one page was served, so the first sorted file holds its message.
		return message(Fixture.files(out, ".xml")[0]);
	}

	private String message(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("text").item(0).getTextContent();
	}

	@Test
	public void apTakesElementsOfTheClass() throws Exception {
		assertEquals("OneTwo", text(new NewsJobAP(), "b", "<p class=\"b\">One</p><p>no</p><div class=\"b\">Two</div>"));
	}

	@Test
	public void bwTakesPlainParagraphsBesideTheFirstTag() throws Exception {
		// With h1 as the class, the paragraphs sharing the first h1's parent count if they have no
		// class or class indent. The nested div, the note paragraph and the paragraph after the
		// second h1 do not.
		assertEquals("OneTwo", text(new NewsJobBW(), "h1",
				"<div><h1>T</h1><p>One</p><div>no</div><p class=\"indent\">Two</p><p class=\"note\">no</p></div><h1>U</h1><p>no</p>"));
	}

	@Test
	public void cnnTakesParagraphsOfTheId() throws Exception {
		assertEquals("OneTwo", text(new NewsJobCNN(), "b", "<div id=\"b\"><p>One</p><div>no</div><p>Two</p></div><p>no</p>"));
	}

	@Test
	public void nytTakesElementsOfTheClass() throws Exception {
		assertEquals("OneTwo", text(new NewsJobNYT(), "b", "<p class=\"b\">One</p><p>no</p><p class=\"b\">Two</p>"));
	}

	@Test
	public void reutersTakesAllTextOfTheId() throws Exception {
		// All text of the element is kept, child included, so the space survives.
		assertEquals("One Two", text(new NewsJobReuters(), "b", "<div id=\"b\">One <b>Two</b></div><p>no</p>"));
	}

	@Test
	public void yahooTakesElementsOfTheClass() throws Exception {
		assertEquals("OneTwo", text(new NewsJobYahoo(), "b", "<div class=\"b\">One</div><p>no</p><span class=\"b\">Two</span>"));
	}

	@Test
	public void skipsEntriesWithSeenHashOrTitle() throws Exception {
		Fixture.page("seen", "1", "<p class=\"b\">One</p>");
		File out = Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY,
				Fixture.news("seen1", NewsJobAP.class, "seen", "b") + Fixture.news("seen2", NewsJobNYT.class, "seen", "b"));
		NewsJob job = Fixture.execute(new NewsJobAP(), "seen1");
		job.collect();
		job.collect();
		assertEquals(1, Fixture.files(out, ".xml").length);
		// another job has no hash of the entry, but titles are shared by all news jobs
		NewsJob other = Fixture.execute(new NewsJobNYT(), "seen2");
		other.collect();
		assertEquals(1, Fixture.files(out, ".xml").length);
		// A second page adds a feed item titled seen 2, which no job has seen yet.
		Fixture.page("seen", "2", "<p class=\"b\">Two</p>");
		other.collect();
		assertEquals(2, Fixture.files(out, ".xml").length);
	}

	@Test
	public void retriesPageWithoutTextAndSavesItEmpty() throws Exception {
		// Without class b the page yields no text. With max_retry 2 it is requested twice and then
		// saved anyway.
		Fixture.page("empty", "1", "<p>no text of the class</p>");
		File out = Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY, Fixture.news("empty", NewsJobAP.class, "empty", "b"));
		NewsJob job = Fixture.execute(new NewsJobAP(), "empty");
		// the stand-in prints a line per request
		PrintStream console = System.out;
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		System.setOut(new PrintStream(requests, true));
		try {
			job.collect();
		} finally {
			System.setOut(console);
		}
		// The server prints each request's method, URI and status, so the split count minus one is
		// the number of requests for the page.
		assertEquals(2, requests.toString().split("GET /empty/1.html ").length - 1);
		assertEquals("", message(Fixture.files(out, ".xml")[0]));
	}
}
