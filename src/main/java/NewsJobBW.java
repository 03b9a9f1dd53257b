/*
 * Scrapes article text for one feed: parseHTML treats txt_cls as a tag name, takes the first such
 * element and joins the text of its sibling paragraphs.
 */
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsJobBW extends NewsJob {

	private static Logger _log = LoggerFactory.getLogger(NewsJobBW.class);

	@Override
	protected Logger getLogger() {
		return _log;
	}

	@Override
	protected String parseHTML(String url) {
		String text = "";
		int retry = 0;
		while (text.equals("") && retry < max_retry) {
			retry++;
			try {
				Document doc = Jsoup.connect(url).get();
				// When no element has that tag, first() returns null; the exception is swallowed
				// here so it becomes empty text and another attempt.
				try {
					Elements contents = doc
							.getElementsByTag(txt_cls)
							.first()
							.siblingElements();
					for (Element content : contents) {
						// Only p siblings with no class or the class "indent" are kept; others are
						// skipped.
						if (!(content.nodeName().equals("p") &&
							  (content.attr("class").equals("") || content.attr("class").equals("indent")))) continue;
						text += content.text();
					}
				} catch (Exception e) {
					// empty string
				}
				if (text.equals("")) throw new Exception("Read empty file");
			} catch (Exception e) {
				_log.error(e.toString() + " -> retrying (" + retry + ")");
			}
		}
		return text;
	}

}
