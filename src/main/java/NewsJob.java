/*
 * Fetches an RSS feed with the Rome library, skips entries already seen by hash or by title,
 * writes each new entry as a small XML file, and batches the written files into archives through
 * Util.zipFiles. configureLocal reads settings from the XML configuration. loadLocal and
 * storeLocal carry those settings, the per-job hash memory and the message counter through the
 * Quartz JobDataMap between runs. collect drives each run: it checks both memories, calls
 * saveToFile, which gets article text from the subclass's parseHTML, and calls zipFiles before,
 * during and after the entry loop. The title memory and the archive counters are static, so every
 * NewsJob subclass in the JVM shares them.
 */
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class NewsJob extends CollectJob {

	protected Integer max_hash;
	protected Integer max_retry;
	protected Integer max_title;
	/**
	 * Number of hashes held in mhm; it is persisted with the list, and addToMemory tests it rather
	 * than the list size.
	 */
	protected Integer mhm_size;
	/**
	 * Sequence number appended to each saved file name; it rises only after a file is actually
	 * written.
	 */
	protected Integer num_msgs;
	protected Integer zip_buffer;
	protected Integer zip_files;
	/**
	 * Bounded FIFO of entry hash codes for this job, capped at max_hash by addToMemory and stored
	 * in the job data map so it survives between runs.
	 */
	protected LinkedList<Integer> mhm;
	protected String file_path;
	protected String file_ext;
	protected String rss_name;
	protected String rss_src;
	protected String txt_cls;

	/**
	 * Marks an archive in progress; it is only read and set inside the NewsJob.class lock in
	 * zipFiles.
	 */
	private static boolean zipping = false;

	private static int mtm_size = 0;

	/**
	 * Part number of the last archive made for cur_date; it is reset to 0 when the date changes.
	 */
	private static int num_parts = 0;

	/**
	 * Files written but not yet archived, summed over all news jobs; collect adds one per file and
	 * zipFiles subtracts at most zip_files per archive.
	 */
	private static int num_out = 0;

	/**
	 * Title memory shared by every news job; unlike mhm it is not put in the data map, so it
	 * starts empty in each new JVM.
	 */
	private static LinkedList<String> mtm = null;

	/**
	 * Date the pending files belong to; zipFiles archives once the inherited date differs from it.
	 */
	private static String cur_date = null;

	private static Logger _log = LoggerFactory.getLogger(NewsJob.class);

	@Override
	protected boolean configureLocal(String job_key) {
		// Global values come from the "news" element and per-feed values from the job_key entry
		// under "eye". An exception stops reading at that point, and the null check over all ten
		// settings then decides the result.
		try {
			max_retry = Util.getInteger(Util.parseXMLelement("news", "max_retry"));
			max_title = Util.getInteger(Util.parseXMLelement("news", "max_title"));
			file_path = Util.getString(Util.parseXMLelement("news", "file_path"));
			file_ext = Util.getString(Util.parseXMLelement("news", "file_ext"));
			zip_files = Util.getInteger(Util.parseXMLelement("news", "zip_files"));
			zip_buffer = Util.getInteger(Util.parseXMLelement("news", "zip_buffer"));
			rss_name = Util.getString(Util.parseXMLid(job_key, "eye", "rss_name"));
			rss_src = Util.getString(Util.parseXMLid(job_key, "eye", "rss_src"));
			txt_cls = Util.getString(Util.parseXMLid(job_key, "eye", "txt_cls"));
			max_hash = Util.getInteger(Util.parseXMLid(job_key, "eye", "max_hash"));
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
		return  max_retry != null && max_title != null && file_path != null && file_ext != null &&
				zip_files != null && zip_buffer != null && rss_name != null && rss_src != null &&
				txt_cls != null && max_hash != null;
	}

	@Override
	protected boolean loadLocal(JobExecutionContext context) {
		try {
			JobDataMap dataMap = Util.loadDataMap(context);
			max_retry = dataMap.getInt("max_retry");
			max_title = dataMap.getInt("max_title");
			file_path = dataMap.getString("file_path");
			file_ext = dataMap.getString("file_ext");
			zip_files = dataMap.getInt("zip_files");
			zip_buffer = dataMap.getInt("zip_buffer");
			rss_name = dataMap.getString("rss_name");
			rss_src = dataMap.getString("rss_src");
			txt_cls = dataMap.getString("txt_cls");
			max_hash = dataMap.getInt("max_hash");
			// getInt throws when a key is missing, as on a first run, so mhm_size and num_msgs
			// each fall back to 0.
			try {
				mhm_size = dataMap.getInt("mhm_size");
			} catch (Exception e) {
				mhm_size = 0;
			}
			try {
				num_msgs = dataMap.getInt("num_msgs");
			} catch (Exception e) {
				num_msgs = 0;
			}
			// mhm may come back null; collect then creates an empty list.
			mhm = (LinkedList<Integer>) dataMap.get("mhm");
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
		return  max_retry != null && max_title != null && file_path != null && file_ext != null &&
				zip_files != null && zip_buffer != null && rss_name != null && rss_src != null &&
				txt_cls != null && max_hash != null;
	}

	@Override
	protected void storeLocal(JobExecutionContext context) {
		// Writes back every key loadLocal reads, including the mhm list itself, so the next run
		// resumes with the same memory and counter.
		try {
			JobDataMap dataMap = Util.loadDataMap(context);
			dataMap.put("max_retry", max_retry);
			dataMap.put("max_title", max_title);
			dataMap.put("file_path", file_path);
			dataMap.put("file_ext", file_ext);
			dataMap.put("zip_files", zip_files);
			dataMap.put("zip_buffer", zip_buffer);
			dataMap.put("rss_name", rss_name);
			dataMap.put("rss_src", rss_src);
			dataMap.put("txt_cls", txt_cls);
			dataMap.put("max_hash", max_hash);
			dataMap.put("mhm_size", mhm_size);
			dataMap.put("num_msgs", num_msgs);
			dataMap.put("mhm", mhm);
			Util.storeDataMap(context, dataMap);
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
	}

	@Override
	protected void collect() {
		// The static title list is created once and then shared; a null mhm marks this job's first
		// run, which is logged.
		if (mtm == null) mtm = new LinkedList<String>();
		if (mhm == null) {
			getLogger().info("Fetching data from " + rss_src);
			mhm = new LinkedList<Integer>();
		}
	    // Archives files left pending from earlier runs or other jobs before new ones are added.
	    zipFiles();
	    int count = 0;
	    try {
			URL feedSource = new URL(rss_src);
			SyndFeedInput input = new SyndFeedInput();
			SyndFeed feed = input.build(new XmlReader(feedSource));
			Iterator<?> iter = feed.getEntries().iterator();
			while (iter.hasNext()) {
				SyndEntry entry = (SyndEntry)iter.next();
				// The hash is recorded before the title check, so an entry dropped for a duplicate
				// title still has its hash remembered.
				int hash = entry.hashCode();
				if (inMemory(hash)) {
					getLogger().debug("Ignoring message with duplicate hash");
					continue;
				}
				addToMemory(hash);
				String title = getTitle(entry);
				if (inMemory(title)) {
					getLogger().debug("Ignoring message with duplicate title");
					continue;
				}
				addToMemory(title);
				saveToFile(entry);
				count++;
				// The cross-job counter is guarded by the same class lock that zipFiles takes.
				synchronized (NewsJob.class) { num_out++; }
				// Lets an archive be built as soon as zip_files outputs are pending, not only at
				// the end of the run.
				zipFiles();
			}
		} catch (Exception e) {
			// A fetch or parse failure ends the loop early; entries already saved stay saved and
			// counted.
			getLogger().error(e.toString());
		}
		zipFiles();
		getLogger().info("Collected " + count + " messages from " + rss_name);
	}

	private boolean inMemory(int hash) {
		return mhm.contains(hash);
	}

	private boolean inMemory(String title) {
		return mtm.contains(title);
	}

	private void addToMemory(int hash) {
		// Keeps at most max_hash items: once full, the oldest head entry is dropped before
		// appending. With max_hash 3 holding [a,b,c], adding d gives [b,c,d] and mhm_size stays 3.
		if (mhm_size < max_hash) mhm_size++; else mhm.remove();
		mhm.add(hash);
	}

	private void addToMemory(String title) {
		// Same bounded FIFO for titles, capped at max_title and counted by the static mtm_size.
		if (mtm_size < max_title) mtm_size++; else mtm.remove();
		mtm.add(title);
	}

	private void saveToFile(SyndEntry entry) {
		String title = getTitle(entry);
	    // The author element holds the feed name, and the date element holds the inherited date
	    // and time fields rather than values from the entry.
	    String author = getAuthor();
	    // getText downloads the linked page through parseHTML, so this step may try up to
	    // max_retry times and can yield an empty string.
	    String text = getText(entry);
	    String publ = getDate();
	    String link = getLink(entry);
	    // Name is the inherited date, the feed name and the running message number joined by
	    // spaces; with num_msgs 7 it ends in " 7".
	    String file = date + " " + rss_name + " " + num_msgs;
		getLogger().info("Saving news message to file " + file_path + file + file_ext);
	    try {
	      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	      Document doc = docBuilder.newDocument();
	      Element rootElement = doc.createElement("message");
	      doc.appendChild(rootElement);
	      Element el_title = doc.createElement("title");
	      rootElement.appendChild(el_title);
	      el_title.appendChild(doc.createTextNode(title));
	      Element el_author = doc.createElement("author");
	      rootElement.appendChild(el_author);
	      el_author.appendChild(doc.createTextNode(author));
	      Element el_date = doc.createElement("date");
	      rootElement.appendChild(el_date);
	      el_date.appendChild(doc.createTextNode(publ));
	      Element el_text = doc.createElement("text");
	      rootElement.appendChild(el_text);
	      el_text.appendChild(doc.createTextNode(text));
	      Element el_link = doc.createElement("link");
	      rootElement.appendChild(el_link);
	      el_link.appendChild(doc.createTextNode(link));
	      TransformerFactory transformerFactory = TransformerFactory.newInstance();
	      Transformer transformer = transformerFactory.newTransformer();
	      DOMSource source = new DOMSource(doc);
		  // The full path is plain concatenation, so file_path must end with a separator and
		  // file_ext must carry its own dot.
		  new File(file_path).mkdirs(); // create folders
	      StreamResult result = new StreamResult(new File(file_path + file + file_ext));
	      transformer.transform(source, result);
	      // Incremented only after the transform succeeds, so a failed write reuses the same
	      // number next time.
	      num_msgs++;
	    } catch (Exception e) {
	    	getLogger().error(e.toString());
	    }
	}

	/**
	 * The first call only records the date. Later calls return until the date changes or zip_files
	 * files are pending. Otherwise one batch is archived as cur_date-part and up to zip_files is
	 * subtracted from num_out. With zip_files 10, num_out 12 on the same date archives once and
	 * leaves 2.
	 */
	private void zipFiles() {
		synchronized (NewsJob.class) {
			if (cur_date == null) {
				cur_date = date;
			} else {
				if (cur_date.equals(date) && num_out < zip_files) return;
				if (zipping) return; else zipping = true;
				// For each concrete feed job the superclass name is NewsJob, so every news job
				// passes the same name to Util.zipFiles.
				if (num_out > 0) Util.zipFiles(this.getClass().getSuperclass().getName(),
						file_path, cur_date + "-" + ++num_parts, file_ext, zip_buffer, zip_files);
				// The archive just made used the old date's next part number; a new date restarts
				// numbering so its first archive is part 1.
				if (!cur_date.equals(date)) num_parts = 0;
				num_out -= Math.min(num_out, zip_files);
				cur_date = date;
				zipping = false;
			}
		}
	}

	private String getAuthor() {
		return rss_name;
	}

	private String getAuthor(SyndEntry entry) {
		return entry.getAuthor();
	}

	private String getDate() {
		return date + " " + time;
	}

	private String getDate(SyndEntry entry) {
	    // Formats the entry's own publish date with the inherited form_date and form_time patterns
	    // joined by a space.
	    DateFormat sdf = new SimpleDateFormat(form_date + " " + form_time);
	    return sdf.format(entry.getPublishedDate());
	  }

	private String getLink(SyndEntry entry) {
		return entry.getLink();
	}

	private String getText(SyndEntry entry) {
		return parseHTML(entry.getLink());
	}

	private String getTitle(SyndEntry entry) {
		return entry.getTitle();
	}

	/**
	 * Subclasses return the article text found at url; saveToFile stores the result as the text
	 * element.
	 */
	protected abstract String parseHTML(String url);

	@Override
	protected abstract Logger getLogger();

}
