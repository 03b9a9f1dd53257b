/*
 * Scrapes article text for one feed: parseHTML finds the element whose id is txt_cls and joins the
 * text of its direct p children, retrying up to max_retry times while the result is empty.
 */
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsJobCNN extends NewsJob {

	private static Logger _log = LoggerFactory.getLogger(NewsJobCNN.class);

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
				// getElementById returns null when the id is absent; the inner catch turns that
				// into empty text, which triggers the next attempt.
				try {
					Elements contents = doc
							.getElementById(txt_cls)
							.children();
					for (Element content : contents) {
						if (!(content.nodeName().equals("p"))) continue;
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
