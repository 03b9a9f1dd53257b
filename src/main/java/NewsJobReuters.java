/*
 * Scrapes article text for one feed: parseHTML returns the whole text of the element whose id is
 * txt_cls.
 */
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsJobReuters extends NewsJob {

	private static Logger _log = LoggerFactory.getLogger(NewsJobReuters.class);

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
				// An absent id gives null and an exception on the next line; like empty text, it
				// is logged and retried up to max_retry times.
				Element content = doc.getElementById(txt_cls);
				text += content.text();
				if (text.equals("")) throw new Exception("Read empty file");
			} catch (Exception e) {
				_log.error(e.toString() + " -> retrying (" + retry + ")");
			}
		}
		return text;
	}

}
