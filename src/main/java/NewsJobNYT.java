/*
 * Scrapes article text for one feed: parseHTML fetches the page with Jsoup and concatenates,
 * without separators, the text of all elements whose class is txt_cls.
 */
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsJobNYT extends NewsJob {

	private static Logger _log = LoggerFactory.getLogger(NewsJobNYT.class);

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
				Elements contents = doc.getElementsByClass(txt_cls);
				for (Element content : contents) text += content.text();
				// An empty result is treated as an error and retried; when max_retry attempts all
				// fail, or max_retry is 0, the method returns an empty string.
				if (text.equals("")) throw new Exception("Read empty file");
			} catch (Exception e) {
				_log.error(e.toString() + " -> retrying (" + retry + ")");
			}
		}
		return text;
	}

}
