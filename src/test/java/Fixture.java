/*
 * Sets up what every test uses: a temporary root folder served over HTTP on a free local port, a
 * config.xml written into that root and loaded through Util.setConfig, site pages and quote data
 * under the root, and a job run by hand with a Quartz context. config always rewrites the same
 * file, so the last call decides what jobs configured afterwards read. execute hands the job a
 * fresh data map with configured false, so each call makes the job configure itself before any
 * collecting.
 */
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Configuration file, pages and quotes of the tests, served by the stand-in of stubs/, and a job's
 * execution as Quartz calls it.
 */
public class Fixture {

	/**
	 * The market is open from 00:00:00 to 24:00:00, the whole day.
	 */
	public static final String OPEN = "<hour_strt>0</hour_strt><mnte_strt>0</mnte_strt><scnd_strt>0</scnd_strt><hour_stop>24</hour_stop><mnte_stop>0</mnte_stop><scnd_stop>0</scnd_stop>";
	/**
	 * Hour 25 never occurs, so a market with these hours is never open.
	 */
	public static final String SHUT = "<hour_strt>25</hour_strt><mnte_strt>0</mnte_strt><scnd_strt>0</scnd_strt><hour_stop>25</hour_stop><mnte_stop>0</mnte_stop><scnd_stop>0</scnd_stop>";
	/**
	 * A date long past, so the holiday list never matches today.
	 */
	public static final String NO_HOLIDAY = "2000-01-01";

	public static final File root;
	public static final String host;

	static {
		try {
			root = Files.createTempDirectory("eyes").toFile();
			// Port 0 lets the system pick a free port, and the bound port is read back from the
			// server.
			host = "http://127.0.0.1:" + FeedServer.start(0, root).getAddress().getPort() + "/";
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Writes the configuration file in UTC, with date_stop 3 seconds ahead, and sets it in Util.
	 * @return File: a new folder for the files that the jobs save
	 */
	public static File config(String hours, String holiday, String eyes) throws Exception {
		File out = Files.createTempDirectory(root.toPath(), "out").toFile();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The cron pattern fires every second. max_retry 2 is the number of page requests
		// NewsJobTest expects for a page without text. zip_files 2 is the stock file count that
		// yields a zip. The company NONE has no row in quotes.csv, which yields a row of NaN
		// values.
		String xml = "<config><schedule><cron_ptrn>* * * * * ?</cron_ptrn><date_strt>2000-01-01 00:00:00</date_strt>"
				+ "<date_stop>" + sdf.format(new Date(System.currentTimeMillis() + 3000)) + "</date_stop>"
				+ "<form_date>yyyy-MM-dd HH:mm:ss</form_date><time_zone>UTC</time_zone></schedule>"
				+ "<market>" + hours + "<form_date>yyyy-MM-dd</form_date>"
				+ "<form_time>HH:mm:ss</form_time><form_hday>yyyy-MM-dd</form_hday><time_zone>UTC</time_zone>"
				+ "<holidays><item>" + holiday + "</item></holidays></market>"
				+ "<news><max_retry>2</max_retry><max_title>1000</max_title><file_path>" + out + "/</file_path>"
				+ "<file_ext>.xml</file_ext><zip_files>100</zip_files><zip_buffer>1024</zip_buffer></news>"
				+ "<stock><max_jobs>1</max_jobs><file_path>" + out + "/</file_path><file_ext>.csv</file_ext>"
				+ "<stock_txt_date>date</stock_txt_date><stock_txt_time>time</stock_txt_time><zip_files>2</zip_files>"
				+ "<zip_buffer>1024</zip_buffer><companies><item>AAPL</item><item>NONE</item></companies></stock>"
				+ eyes + "</config>";
		// The path is the same on every call, so a new config replaces the one before.
		File file = new File(root, "config.xml");
		Files.writeString(file.toPath(), xml);
		Util.setConfig(file.getPath());
		return out;
	}

	/**
	 * Writes a page of a site, titled "site name" so that no two tests share a title.
	 */
	public static void page(String site, String name, String body) throws Exception {
		File dir = new File(root, site);
		dir.mkdirs();
		Files.writeString(new File(dir, name + ".html").toPath(),
				"<html><head><title>" + site + " " + name + "</title></head><body>" + body + "</body></html>");
	}

	public static String news(String id, Class<?> cl, String site, String txt_cls) {
		return "<eye id=\"" + id + "\" class=\"" + cl.getName() + "\"><rss_name>" + id + "</rss_name><rss_src>" + host + site
				+ "/rss</rss_src><txt_cls>" + txt_cls + "</txt_cls><max_hash>100</max_hash></eye>";
	}

	public static String stock(String id) {
		// Quotes are asked as host/quotes?s=SYMBOL, and each value is read from the data attribute
		// of a child of finance.
		return "<eye id=\"" + id + "\" class=\"StockJobGoogle\"><stock_name>" + id + "</stock_name><stock_url_base>" + host
				+ "quotes</stock_url_base><stock_url_parm>s</stock_url_parm><stock_xml_attr>data</stock_xml_attr>"
				+ "<stock_xml_root>finance</stock_xml_root><stock_xml_elms><item>symbol</item><item>last</item>"
				+ "<item>volume</item></stock_xml_elms></eye>";
	}

	/**
	 * Executes the job as Quartz does on a firing of the eye id: the first one configures it.
	 */
	public static <T extends CollectJob> T execute(T job, String id) throws Exception {
		JobDetail detail = JobBuilder.newJob(job.getClass()).withIdentity(id, "group").usingJobData("configured", false).build();
		OperableTrigger trigger = (OperableTrigger) TriggerBuilder.newTrigger().build();
		// The context carries no scheduler, only this detail and a fresh trigger fired now.
		job.execute(new JobExecutionContextImpl(null, new TriggerFiredBundle(detail, trigger, null, false, new Date(), null, null, null), job));
		return job;
	}

	public static File[] files(File dir, String ext) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(ext));
		// Sorting by name makes index 0 the same file on every run.
		Arrays.sort(files);
		return files;
	}
}
