/*
 * Collects data for a configured list of companies through the subclass's parseFeed, writes the
 * Database buffer to a numbered file every max_jobs runs or when the date changes, and archives
 * the files in batches. configureLocal reads settings from the XML configuration, and loadLocal
 * and storeLocal carry them, the Database object and the run counters through the Quartz
 * JobDataMap between runs. Each collect builds the query URL and database fields once, then calls
 * saveToFile, zipFiles and parseFeed in that order. The archive counters are static and shared by
 * every StockJob subclass in the JVM.
 */
import java.util.ArrayList;
import java.util.Iterator;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StockJob extends CollectJob {

	/**
	 * Company identifiers from configuration; each becomes one repeated query parameter in
	 * stock_url.
	 */
	protected ArrayList<Object> comp;
	/**
	 * Names of the feed elements to record; each becomes a Database field after the date and time
	 * fields.
	 */
	protected ArrayList<Object> stock_xml_elms;
	protected Database dbs;
	protected Integer max_jobs;
	/**
	 * Files written for date_now; restarts at 0 on a new date.
	 */
	protected Integer num_files;
	/**
	 * Runs since the last file was written; compared with max_jobs to decide when to write.
	 */
	protected Integer num_jobs;
	protected Integer zip_buffer;
	protected Integer zip_files;
	protected String date_now;
	protected String file_path;
	protected String file_ext;
	protected String job_key;
	protected String stock_name;
	protected String stock_txt_date;
	protected String stock_txt_time;
	/**
	 * Built on the first collect and persisted; null means setup has not happened yet.
	 */
	protected String stock_url;
	protected String stock_url_base;
	protected String stock_url_parm;
	protected String stock_xml_attr;
	protected String stock_xml_root;

	private static boolean zipping = false;

	private static int num_parts = 0;

	private static int num_out = 0;

	private static String cur_date = null;

	private static Logger _log = LoggerFactory.getLogger(StockJob.class);

	@Override
	protected boolean configureLocal(String job_key) {
		try {
			max_jobs = Util.getInteger(Util.parseXMLelement("stock", "max_jobs"));
			file_path = Util.getString(Util.parseXMLelement("stock", "file_path"));
			file_ext = Util.getString(Util.parseXMLelement("stock", "file_ext"));
			stock_txt_date = Util.getString(Util.parseXMLelement("stock", "stock_txt_date"));
			stock_txt_time = Util.getString(Util.parseXMLelement("stock", "stock_txt_time"));
			zip_files = Util.getInteger(Util.parseXMLelement("stock", "zip_files"));
			zip_buffer = Util.getInteger(Util.parseXMLelement("stock", "zip_buffer"));
			comp = (ArrayList<Object>) Util.parseXMLelements("stock", "companies");
			stock_name = Util.getString(Util.parseXMLid(job_key, "eye", "stock_name"));
			stock_url_base = Util.getString(Util.parseXMLid(job_key, "eye", "stock_url_base"));
			stock_url_parm = Util.getString(Util.parseXMLid(job_key, "eye", "stock_url_parm"));
			stock_xml_attr = Util.getString(Util.parseXMLid(job_key, "eye", "stock_xml_attr"));
			stock_xml_root = Util.getString(Util.parseXMLid(job_key, "eye", "stock_xml_root"));
			stock_xml_elms = (ArrayList<Object>) Util.parseXMLids(job_key, "eye", "stock_xml_elms");
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
		return  max_jobs != null && file_path != null && file_ext != null && stock_txt_date != null &&
				stock_txt_time != null && zip_files != null && zip_buffer != null && comp != null &&
				stock_name != null && stock_url_base != null && stock_url_parm != null &&
				stock_xml_attr != null && stock_xml_root != null && stock_xml_elms != null;
	}

	@Override
	protected boolean loadLocal(JobExecutionContext context) {
		try {
			JobDataMap dataMap = Util.loadDataMap(context);
			// The job name is kept because collect passes it to the Database constructor.
			job_key = context.getJobDetail().getKey().getName();
			max_jobs = dataMap.getInt("max_jobs");
			file_path = dataMap.getString("file_path");
			file_ext = dataMap.getString("file_ext");
			stock_txt_date = dataMap.getString("stock_txt_date");
			stock_txt_time = dataMap.getString("stock_txt_time");
			zip_files = dataMap.getInt("zip_files");
			zip_buffer = dataMap.getInt("zip_buffer");
			comp = (ArrayList<Object>) dataMap.get("comp");
			stock_name = dataMap.getString("stock_name");
			stock_url_base = dataMap.getString("stock_url_base");
			stock_url_parm = dataMap.getString("stock_url_parm");
			stock_xml_attr = dataMap.getString("stock_xml_attr");
			stock_xml_root = dataMap.getString("stock_xml_root");
			stock_xml_elms = (ArrayList<Object>) dataMap.get("stock_xml_elms");
			// dbs, date_now and stock_url are null on a first run; collect and saveToFile treat
			// that as the signal to set them up.
			dbs = (Database) dataMap.get("dbs");
			try {
				// getInt throws when the key is missing, so both counters start at 0.
				num_files = dataMap.getInt("num_files");
			} catch (Exception e) {
				num_files = 0;
			}
			try {
				num_jobs = dataMap.getInt("num_jobs");
			} catch (Exception e) {
				num_jobs = 0;
			}
			date_now = dataMap.getString("date_now");
			stock_url = dataMap.getString("stock_url");
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
		return  max_jobs != null && file_path != null && file_ext != null && stock_txt_date != null &&
				stock_txt_time != null && zip_files != null && zip_buffer != null && comp != null &&
				stock_name != null && stock_url_base != null && stock_url_parm != null &&
				stock_xml_attr != null && stock_xml_root != null && stock_xml_elms != null;
	}

	@Override
	protected void storeLocal(JobExecutionContext context) {
		try {
			JobDataMap dataMap = Util.loadDataMap(context);
			dataMap.put("max_jobs", max_jobs);
			dataMap.put("file_path", file_path);
			dataMap.put("file_ext", file_ext);
			dataMap.put("stock_txt_date", stock_txt_date);
			dataMap.put("stock_txt_time", stock_txt_time);
			dataMap.put("zip_files", zip_files);
			dataMap.put("zip_buffer", zip_buffer);
			dataMap.put("comp", comp);
			dataMap.put("stock_name", stock_name);
			dataMap.put("stock_url_base", stock_url_base);
			dataMap.put("stock_url_parm", stock_url_parm);
			dataMap.put("stock_xml_attr", stock_xml_attr);
			dataMap.put("stock_xml_root", stock_xml_root);
			dataMap.put("stock_xml_elms", stock_xml_elms);
			dataMap.put("dbs", dbs);
			dataMap.put("num_files", num_files);
			dataMap.put("num_jobs", num_jobs);
			dataMap.put("date_now", date_now);
			dataMap.put("stock_url", stock_url);
			Util.storeDataMap(context, dataMap);
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
	}

	@Override
	protected void collect() {
		// A null URL marks the first run: build the URL and a fresh Database. With base B,
		// parameter s and companies [X, Y] the URL is B?s=X&s=Y.
		if (stock_url == null) {
			stock_url = stock_url_base + "?" + stock_url_parm + "=";
			Iterator<Object> itc = comp.iterator();
			while (itc.hasNext()) {
				stock_url += itc.next() + (itc.hasNext() ? "&" + stock_url_parm + "=" : "");
			}
			getLogger().info("Fetching data from " + stock_url);
			dbs = new Database(job_key);
			dbs.init();
			// Field order is the date text, the time text, then each name in stock_xml_elms in
			// configured order.
			dbs.addField(stock_txt_date);
			dbs.addField(stock_txt_time);
			Iterator<Object> ite = stock_xml_elms.iterator();
			while (ite.hasNext()) {
				dbs.addField((String)ite.next());
			}
		}
		// saveToFile checks before parseFeed runs, so it counts earlier runs only; with max_jobs
		// 60 the 61st collect writes the buffer, resets num_jobs to 0, then parses.
		saveToFile();
		zipFiles();
		parseFeed();
		num_jobs++;
	}

	private void saveToFile() {
		// The first call only records the date.
		if (date_now == null) {
			date_now = date;
		} else {
			// Writes when the date changed or max_jobs runs have accumulated; nothing is written
			// if no run happened since the last write.
			if (!date_now.equals(date) || num_jobs >= max_jobs) {
				if (num_jobs > 0) {
					// The file number is pre-incremented, so a day's files are numbered from 1.
					String file = date_now + " " + stock_name + " " + (++num_files);
					dbs.saveToFile(file_path, file, file_ext);
					dbs.flush();
					// The shared pending-file counter is guarded by the same lock zipFiles uses.
					synchronized (StockJob.class) { num_out++; }
				}
				// Numbering restarts only on a date change, not when max_jobs is reached.
				if (!date_now.equals(date)) num_files = 0;
				num_jobs = 0;
				date_now = date;
			}
		}

	}

	/**
	 * Batches files like NewsJob does, but with its own static state and lock: it archives when
	 * the date changes or zip_files files are pending, names the archive cur_date-part and
	 * subtracts at most zip_files from num_out. With zip_files 5 and num_out 7, one archive is
	 * made and 2 stay pending.
	 */
	private void zipFiles() {
		synchronized (StockJob.class) {
			if (cur_date == null) {
				cur_date = date;
			} else {
				if (cur_date.equals(date) && num_out < zip_files) return;
				if (zipping) return; else zipping = true;
				// For each direct subclass the superclass name is StockJob, which is passed to
				// Util.zipFiles.
				if (num_out > 0) Util.zipFiles(this.getClass().getSuperclass().getName(),
						file_path, cur_date + "-" + ++num_parts, file_ext, zip_buffer, zip_files);
				// A new date restarts part numbering after the old date's last archive, so the new
				// date's first archive is part 1.
				if (!cur_date.equals(date)) num_parts = 0;
				num_out -= Math.min(num_out, zip_files);
				cur_date = date;
				zipping = false;
			}
		}
	}

	@Override
	protected abstract Logger getLogger();

	/**
	 * Subclass hook run on every collect, after the file and archive checks.
	 */
	protected abstract void parseFeed();

}
