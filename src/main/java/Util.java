/*
 * Static helpers shared by the jobs: a per-job-name cache of JobDataMaps, readers that parse the
 * XML configuration file set through setConfig anew on every call, and zip routines that pack
 * storage files into an archive and delete the sources. A parse call made before setConfig fails
 * on new File(null), and that failure is logged and returned as null like any other. The two zip
 * methods pass through zipLock and zipUnlock, so only one archive is written at a time. Errors are
 * logged and become null results or skipped work rather than thrown exceptions.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {
	/**
	 * Maps a job's key name to a JobDataMap saved by storeDataMap; loadDataMap prefers it over the
	 * map in the JobDetail.
	 */
	private static HashMap<String,JobDataMap> config = new HashMap<String,JobDataMap>();
	/**
	 * Number of callers holding the zip lock; zipLock keeps it at 0 or 1.
	 */
	private static int writers = 0;
	private static String config_src = null;
	private static Logger _log = LoggerFactory.getLogger(Util.class);

	// Methods
	public static void setConfig(String src) {
		config_src = src;
	}
	/**
	 * Once a map has been stored under this job's name, later runs get that stored map, so changes
	 * made to it carry over from one run to the next.
	 */
	public static JobDataMap loadDataMap(JobExecutionContext context) {
		// Check if the dataMap is stored before going to the statics
		JobDataMap dataMap = Util.config.get(context.getJobDetail().getKey().getName());
		if (dataMap == null) {
			dataMap = context.getJobDetail().getJobDataMap();
		}
		return dataMap;
	}
	public static void storeDataMap(JobExecutionContext context, JobDataMap dataMap) {
		Util.config.put(context.getJobDetail().getKey().getName(), dataMap);
	}
	/**
	 * Expects a String, so "15" gives 15; other text throws NumberFormatException and a non-String
	 * throws ClassCastException.
	 */
	public static Integer getInteger(Object object) {
		if (object != null) return Integer.parseInt((String) object);
		return null;
	}
	public static String getString(Object object) {
		if (object != null) return (String) object;
		return null;
	}
	/**
	 * Takes the first element1 in the document and its direct child element2, returning its text
	 * or, when list is true, the texts of its "item" children in order; for example
	 * <db><cols><item>a</item><item>b</item></cols></db> read as ("db", "cols", true) gives [a,
	 * b].
	 */
	private static Object parseXMLelement(String element1, String element2, boolean list) {
		_log.debug("Parsing configuration file " + config_src + " for " + element1 + " > " + element2);
		ArrayList<Object> values = new ArrayList<Object>();
		Object value = null;
		try {
			File file = new File(config_src);
			// build the document for processing
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			// recover all first level configuration items
			NodeList roots = doc.getElementsByTagName(element1);
			// Raise error if there aren't any elements defined
			if (roots.getLength() == 0) throw new Exception("Unable to locate element " + element1);
			// Only the first element1 is read; any later ones are ignored.
			NodeList root = roots.item(0).getChildNodes();
			if (list) {
				NodeList children = null;
				for (int i = 0; i < root.getLength() && children == null; i++) {
					Node element = root.item(i);
					if (element.getNodeName().equals(element2)) children = element.getChildNodes();
				}
				if (children == null) throw new Exception("Unable to locate element " + element1 + " > " + element2);
				for (int i = 0; i < children.getLength(); i++) {
					Node element = children.item(i);
					// Text nodes such as whitespace between items are skipped by the name check.
					if (element.getNodeName().equals("item")) values.add(element.getTextContent());
				}
			}
			else {
				// Scan through the children until the element is located
				for (int i = 0; i < root.getLength() && value == null; i++) {
					Node element = root.item(i);
					if (element.getNodeName().equals(element2)) value = element.getTextContent();
				}
				// Rise error if not found
				if (value == null) throw new Exception("Unable to locate element " + element1 + " > " + element2);
			}
		} 
		catch (Exception e) {
			_log.error(e.toString());
			// This makes list mode return null on any error; in single mode value is still null
			// here, because nothing can throw after it is set.
			values = null;
		}
		return (list) ? values : value;
	}
	public static Object parseXMLelement(String element1, String element2) {
		return parseXMLelement(element1, element2, false);
	}
	public static Object parseXMLelements(String element1, String element2) {
		return parseXMLelement(element1, element2, true);
	}
	/**
	 * Works like parseXMLelement, but picks the element1 whose "id" attribute equals id instead of
	 * the first one.
	 */
	private static Object parseXMLid(String id, String element1, String element2, boolean list) {
		_log.debug("Parsing configuration file " + config_src + " for " + element1 + " (id: " + id + ") > " + element2);
		ArrayList<Object> values = new ArrayList<Object>();
		Object value = null;
		try {
			File file = new File(config_src);
			// build the document for processing
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			// recover all first level configuration items
			NodeList roots = doc.getElementsByTagName(element1);
			// Raise error if there aren't any elements defined
			if (roots.getLength() == 0) throw new Exception("Unable to locate element " + element1);
			// Identify the one corresponding to this id
			NodeList root = null;
			for (int i = 0; i < roots.getLength() && root == null; i++) {
				Node element = roots.item(i);
				Node par = (element.getAttributes()).getNamedItem("id");
				// Every element1 checked before the match must have an id; one without it stops
				// the lookup even if a later element would match.
				if (par == null) throw new Exception("Unable to locate parameter \"id\" element " + element1);
				if (par.getNodeValue().equals(id)) root = element.getChildNodes();
			}
			// A matching element with no child nodes is treated as not found.
			if (root == null || root.getLength() == 0) throw new Exception("Unable to locate element " + element1 + " (id: " + id + ")");
			if (list) {
				NodeList children = null;
				for (int i = 0; i < root.getLength() && children == null; i++) {
					Node element = root.item(i);
					if (element.getNodeName().equals(element2)) children = element.getChildNodes();
				}
				if (children == null) throw new Exception("Unable to locate element " + element1 + " (id: " + id + ") > " + element2);
				for (int i = 0; i < children.getLength(); i++) {
					Node element = children.item(i);
					if (element.getNodeName().equals("item")) values.add(element.getTextContent());
				}
			}
			else {
				// Scan through the children until the element is located
				for (int i = 0; i < root.getLength() && value == null; i++) {
					Node element = root.item(i);
					if (element.getNodeName().equals(element2)) value = element.getTextContent();
				}
				// Rise error if not found
				if (value == null) throw new Exception("Unable to locate element " + element1 + " (id: " + id + ") > " + element2);
			}
		} 
		catch (Exception e) {
			_log.error(e.toString());
			values = null;
		}
		return (list) ? values : value;
	}
	public static Object parseXMLid(String id, String element1, String element2) {
		return parseXMLid(id, element1, element2, false);
	}
	public static Object parseXMLids(String id, String element1, String element2) {
		return parseXMLid(id, element1, element2, true);
	}
	/**
	 * Maps the parameter1 value of each element1 to its parameter2 value; the TreeMap sorts by
	 * key, and a repeated key keeps the last pair. If any element lacks either attribute, the
	 * whole result is null.
	 */
	public static TreeMap<Object, Object> parseXMLparameter(String element1, String parameter1, String parameter2) {
		_log.debug("Parsing configuration file " + config_src + " for " + element1 + " (" + parameter1 + ", " + parameter2 + ")");
		TreeMap<Object, Object> values = new TreeMap<Object, Object>();
		try {
			File file = new File(config_src);
			// build the document for processing
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			// recover all first level configuration items
			NodeList roots = doc.getElementsByTagName(element1);
			// Raise error if there aren't any elements defined
			if (roots.getLength() == 0) throw new Exception("Unable to locate element " + element1);
			// Collect the parameter pair of every element
			for (int i = 0; i < roots.getLength(); i++) {
				Node element = roots.item(i);
				Node par1 = (element.getAttributes()).getNamedItem(parameter1);
				if (par1 == null) throw new Exception("Unable to locate parameter \"" + parameter1 + "\" element" + element1);
				Node par2 = (element.getAttributes()).getNamedItem(parameter2);
				if (par2 == null) throw new Exception("Unable to locate parameter \"" + parameter2 + "\" element" + element1);
				values.put(par1.getNodeValue(), par2.getNodeValue());
			}
		} 
		catch (Exception e) {
			_log.error(e.toString());
			values = null;
		}
		return values;
	}
	/**
	 * Packs path+file+ext into one entry of path+file+".zip" and then deletes the source; for path
	 * "/data/", file "s1" and ext ".csv" it writes "/data/s1.zip" holding "s1.csv".
	 */
	public static void zipFile(String name, String path, String file, String ext, int buffer) {
		boolean locked = false;
		try {
			// Shares one lock with zipFiles, which is released in finally once it was taken.
			zipLock();
			locked = true;
			_log.info("Zipping storage " + name + " to file " + path + file + ".zip");
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path + file + ".zip")));
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(path + file + ext))) {
				byte[] data = new byte[buffer];
				out.putNextEntry(new ZipEntry (file + ext));
				int count;
				while((count = in.read(data, 0, buffer)) != -1) out.write(data, 0 , count);
				// Both streams are closed before the delete, so the archive is complete and the
				// source is no longer open when it is removed.
				in.close();
				out.flush();
				out.close();
				try {
					(new File(path + file + ext)).delete();
				}
				catch (Exception e) {
					_log.error(e.toString());
				}
			} 
			catch (Exception e) {
				// A failure while reading or writing skips the delete, so the source file stays in
				// place.
				_log.error(e.toString());
			}
		} 
		catch (Exception e) {
			_log.error(e.toString());
		} 
		finally {
			if (locked) zipUnlock();
		}
	}
	/**
	 * Packs up to max_files files ending in ext from path into one archive, naming each entry by
	 * its file name only; the null directory filter means subdirectories are not searched, and a
	 * max_files of 0 gives an empty archive.
	 */
	public static void zipFiles(String name, String path, String file, String ext, int buffer, int max_files) {
		boolean locked = false;
		try {
			zipLock();
			locked = true;
			_log.info("Zipping storage " + name + " to file " + path + file + ".zip");
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path + file + ".zip")))) {
				byte[] data = new byte[buffer];
				Collection<File> files = FileUtils.listFiles(new File(path), new WildcardFileFilter("*" + ext), null);
				Iterator<File> itFiles = files.iterator();
				int num_files = 0;
				while(itFiles.hasNext() && num_files < max_files){
					File comp = itFiles.next();
					try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(comp.getCanonicalPath()))) {
						out.putNextEntry(new ZipEntry (comp.getName()));
						int count;
						while((count = in.read(data, 0, buffer)) != -1) out.write(data, 0 , count);
						out.closeEntry();
						in.close();
					}
					try {
						// Each source is deleted only after its entry is written and its stream is
						// closed; a read error instead jumps to the outer catch, which leaves that
						// file and every remaining one in place.
						comp.delete();
					}
					catch (Exception e) {
						_log.error(e.toString());
					}
					num_files++;
				}
				out.flush();
				out.close();
			} 
			catch (Exception e) {
				_log.error(e.toString());
			}
		} 
		catch (Exception e) {
			_log.error(e.toString());
		} 
		finally {
			if (locked) zipUnlock();
		}
	}
	/**
	 * Being static synchronized, it holds the Util class monitor, which wait releases while
	 * another zip runs; an interrupt escapes before locked is set, so finally does not unlock.
	 */
	private static synchronized void zipLock() throws InterruptedException {
		while (writers > 0) Util.class.wait();
		writers++;
	}
	/**
	 * notifyAll wakes every waiter; each checks writers again in its loop, so only one of them
	 * goes on.
	 */
	private static synchronized void zipUnlock() {
		writers--;
		Util.class.notifyAll();
	}
}
