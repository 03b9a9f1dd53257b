import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML feed and, for each stock_xml_root element, adds date, time and then exactly one
 * value per configured header to dbs, so every record gets the same fields.
 */
public class StockJobGoogle extends StockJob {

	private static Logger _log = LoggerFactory.getLogger(StockJobGoogle.class);

	@Override
	protected Logger getLogger() {
		return _log;
	}
	
	@Override
	protected void parseFeed() {
		int count = 0;
		Document doc;
		// every root element of the feed XML
		Node root = null;
		try {
			// Any failure from here on, whether network or parse, ends the whole feed in the catch
			// below before any record is added to dbs.
			InputStream feed = (new URL(stock_url)).openStream();
			// prepare the document for processing
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the feed
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(feed);
			doc.getDocumentElement().normalize();
			// recover all stock data points
			NodeList roots = doc.getElementsByTagName(stock_xml_root);
			for (int i = 0; i < roots.getLength(); i++) {
				root = roots.item(i);
				// set date and time
				dbs.addValue(stock_txt_date, date);
				dbs.addValue(stock_txt_time, time);
				// Date and time count as two data points for every record.
				count = count + 2;
				NodeList children = root.getChildNodes();
				// process every defined element under the root
				Iterator<Object> it = stock_xml_elms.iterator();
				while (it.hasNext()) {
					boolean include = false;
					String header = (String) it.next();
					int j = 0;
					// locate the child element corresponding to the next item
					while ( ((j < children.getLength()) & !include) ) {
						Node child = children.item(j);
						if (child.getNodeName().equals(header)) include = true;
						if (include) {
							// A matching child without the stock_xml_attr attribute counts as empty.
							Node attr = (child.getAttributes()).getNamedItem(stock_xml_attr);
							String value = attr == null ? "" : attr.getNodeValue();
							// Set NaN in case of empty string
							if (value.equals("")) {
								_log.debug("Empty XML element found for " + header);
								value = "NaN";
							}
							dbs.addValue(header, value);
							// Counted even when the value was replaced by NaN above, but
							// placeholders for missing elements below are not counted.
							count++;
						}
						j++;
					}
					// No element found, then create a blank data point
					if (!include) {
						_log.debug("No XML element found for " + header);
						dbs.addValue(header, "NaN");
					}
				}
			}
		}
		catch (Exception e) {
			_log.error(e.toString());
		}
		// Logged even after an error, with the points collected up to that point.
		_log.info("Collected " + count + " data points from " + stock_name);
	}
}
