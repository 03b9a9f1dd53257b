import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Abstract class for data collection job
 */
public abstract class CollectJob implements Job {
	
	protected ArrayList<Object> hday;
	
	protected Integer hour_stop;
	protected Integer hour_strt;	
	protected Integer mnte_stop;
	protected Integer mnte_strt;
	protected Integer scnd_stop;
	protected Integer scnd_strt;
	
	protected String date;
	protected String form_date;
	protected String form_hday;	
	protected String form_time;
	protected String time;	
	protected String time_zone;
	
	private static Logger _log = LoggerFactory.getLogger(CollectJob.class);
	
	/**
	 * Abstract method for data collection
	 */
	protected abstract void collect();
	
	/**
	 * @description Abstract method to configure job
	 * @param jobName: name of job to configure
	 * @return boolean
	 */
	protected abstract boolean configureLocal(String jobName);
	
	/**
	 * @description Configure job
	 * @param context: job execution context
	 * @return boolean
	 */
	private boolean configure(JobExecutionContext context) {
		JobDataMap dataMap = Util.loadDataMap(context);
		if (!dataMap.getBooleanValue("configured")) {
			getLogger().info("Configuring");
			boolean c_shared = configureShared();
			// Both calls always run before their results are combined, so a failing shared step
			// does not skip the local one.
			boolean c_local = configureLocal(context.getJobDetail().getKey().getName());
			// Set even when either step failed, so configuration is attempted only once per job.
			// Later runs rely on load's checks instead.
			dataMap.put("configured", true);
			Util.storeDataMap(context, dataMap);
			// Copies the freshly read values into the data map so later runs can load them without
			// reading the configuration again.
			store(context);
			return c_shared & c_local;
		} else
			return true;
	}
	
	/**
	 * @description Configure shared market data
	 * @return boolean
	 */
	private boolean configureShared() {
		try {
			hour_strt = Util.getInteger(Util.parseXMLelement("market", "hour_strt"));
			hour_stop = Util.getInteger(Util.parseXMLelement("market", "hour_stop"));
			mnte_strt = Util.getInteger(Util.parseXMLelement("market", "mnte_strt"));
			mnte_stop = Util.getInteger(Util.parseXMLelement("market", "mnte_stop"));
			scnd_strt = Util.getInteger(Util.parseXMLelement("market", "scnd_strt"));
			scnd_stop = Util.getInteger(Util.parseXMLelement("market", "scnd_stop"));
			form_date = Util.getString(Util.parseXMLelement("market", "form_date"));
			form_time = Util.getString(Util.parseXMLelement("market", "form_time"));
			form_hday = Util.getString(Util.parseXMLelement("market", "form_hday"));
			time_zone = Util.getString(Util.parseXMLelement("market", "time_zone"));
			// The holiday list is read as strings in form_hday and parsed only when isHoliday
			// runs.
			hday = (ArrayList<Object>)Util.parseXMLelements("market", "holidays");
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
		// Non-short-circuit &, so every field is checked. It is false if any value is missing or
		// an exception cut the reads short.
		return hour_strt!=null & hour_stop!=null & mnte_strt!=null & mnte_stop!=null & scnd_strt!=null & scnd_stop!=null & form_date!=null & form_time!=null & form_hday!=null & time_zone!=null & hday!=null;
	}
	
	/**
	 * @description Abstract method to load locals from data map
	 * @param context: Job execution context
	 * @return boolean
	 */
	protected abstract boolean loadLocal(JobExecutionContext context);
	
	/**
	 * @description Get job logger
	 * @return Logger
	 */
	protected abstract Logger getLogger();
	
	/**
	 * @description Load data map of job
	 * @param context: Job execution context
	 * @return boolean
	 */
	private boolean load(JobExecutionContext context) {
		// Both loads always run; the job collects only if both report every value present.
		boolean l_shared = loadShared(context);
		boolean l_local = loadLocal(context);
		return l_shared & l_local;
	}
	
	/**
	 * @description Load shared market data from data map
	 * @param context: Job execution context
	 * @return boolean
	 */
	private boolean loadShared(JobExecutionContext context) {
		try {			
			JobDataMap dataMap = Util.loadDataMap(context);
			hour_strt = dataMap.getInt("hour_strt");
			hour_stop = dataMap.getInt("hour_stop");
			mnte_strt = dataMap.getInt("mnte_strt");
			mnte_stop = dataMap.getInt("mnte_stop");
			scnd_strt = dataMap.getInt("scnd_strt");
			scnd_stop = dataMap.getInt("scnd_stop");
			form_date = dataMap.getString("form_date");
			form_time = dataMap.getString("form_time");
			form_hday = dataMap.getString("form_hday");
			time_zone = dataMap.getString("time_zone");
			hday = (ArrayList<Object>)dataMap.get("hday");
		} catch (Exception e) {		
			getLogger().error(e.toString());
		}
		return hour_strt!=null & hour_stop!=null & mnte_strt!=null & mnte_stop!=null & scnd_strt!=null & scnd_stop!=null & form_date!=null & form_time!=null & form_hday!=null & time_zone!=null & hday!=null;
	}
	
	/**
	 * @description Abstract method to store locals to data map
	 * @param context: Job execution context
	 */
	protected abstract void storeLocal(JobExecutionContext context);
	
	/**
	 * @description Store job data map
	 * @param context: Job execution context
	 */
	private void store(JobExecutionContext context) {
		storeShared(context);
		storeLocal(context);
	}
	
	/**
	 * @description Store shared market data to data map
	 * @param context: Job execution context
	 */
	private void storeShared(JobExecutionContext context) {
		try {
			JobDataMap dataMap = Util.loadDataMap(context);
			dataMap.put("hour_strt", hour_strt);
			dataMap.put("hour_stop", hour_stop);
			dataMap.put("mnte_strt", mnte_strt);
			dataMap.put("mnte_stop", mnte_stop);
			dataMap.put("scnd_strt", scnd_strt);
			dataMap.put("scnd_stop", scnd_stop);
			dataMap.put("form_date", form_date);
			dataMap.put("form_time", form_time);
			dataMap.put("form_hday", form_hday);
			dataMap.put("time_zone", time_zone);
			dataMap.put("hday", hday);
			Util.storeDataMap(context, dataMap);
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
	}
	
	/**
	 * @description Execute scheduled job
	 * @param context: Job execution context
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			if (!configure(context))
				throw new Exception("Configuration error");
			if (load(context)) {
				// Date, time and the calendar checks all use time_zone, not the JVM default.
				Calendar date_now = Calendar.getInstance();
				date_now.setTimeZone(TimeZone.getTimeZone(time_zone));	
				DateFormat sdf_date = new SimpleDateFormat(form_date);
				sdf_date.setTimeZone(TimeZone.getTimeZone(time_zone));
				DateFormat sdf_time = new SimpleDateFormat(form_time);
				sdf_time.setTimeZone(TimeZone.getTimeZone(time_zone));
				date = sdf_date.format(date_now.getTime());
				time = sdf_time.format(date_now.getTime());
				// Outside market days and hours nothing is collected, but the state is still
				// stored below.
				if (isMarket(date_now)) {
					String jobKey = context.getJobDetail().getKey().getName();
					getLogger().info("Executing " + jobKey + " at local time " + date + " " + time);
					collect();
				}
			}
			// Runs on every firing, whether or not collection happened, so the data map always
			// holds the latest fields.
			store(context);			
		} catch (Exception e) {
			getLogger().error(e.toString());
		}
	}
	
	/**
	 * @description Check if collection time range is open?
	 * @param date_now: Calendar with current date and time
	 * @return boolean
	 */
	private boolean isMarket(Calendar date_now) {
		if (!isWeekend(date_now) & !isHoliday(date_now) & isTime(date_now))
			return true;
		return false;
	}
	
	/**
	 * @description Is current date weekend?
	 * @param date_now: Calendar with current date
	 * @return boolean
	 */
	private boolean isWeekend(Calendar date_now) {
		return date_now.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY | date_now.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY;
	}
	
	/**
	 * @description Is current date holiday?
	 * @param date_now: Calendar with current date
	 * @return boolean
	 */
	private boolean isHoliday(Calendar date_now) {
		DateFormat sdf = new SimpleDateFormat(form_hday);
		sdf.setTimeZone(TimeZone.getTimeZone(time_zone));
		boolean isHoliday = false;
		Iterator<Object> it = hday.iterator();
		// Stops at the first match. An entry that fails to parse is logged and skipped, since
		// next() has already advanced.
		while (it.hasNext() & !isHoliday) {
			try {
				Calendar date_hol = Calendar.getInstance();
				date_hol.setTimeZone(TimeZone.getTimeZone(time_zone));
				// The holiday is parsed in time_zone, so its day matches date_now's calendar
				// fields in the same zone.
				date_hol.setTime(sdf.parse((String)it.next()));
				// Only year, month and day are compared, so any time part in the holiday string is
				// ignored.
				isHoliday = (date_now.get(Calendar.YEAR)==date_hol.get(Calendar.YEAR)) & (date_now.get(Calendar.MONTH)==date_hol.get(Calendar.MONTH)) & (date_now.get(Calendar.DAY_OF_MONTH)==date_hol.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) {
				getLogger().error(e.toString());
			}
		}
		return isHoliday;
	}
	
	/**
	 * @description Is current time in collection time range?
	 * @param date_now: Calendar with current time
	 * @return boolean
	 */
	private boolean isTime(Calendar date_now) {
		// The range runs from hour_strt:mnte_strt:scnd_strt to hour_stop:mnte_stop:scnd_stop, both
		// inclusive. Hours strictly between hour_strt and hour_stop are open for every minute and
		// second.
		return 	(((date_now.get(Calendar.HOUR_OF_DAY)==hour_strt) & (date_now.get(Calendar.MINUTE)==mnte_strt) & (date_now.get(Calendar.SECOND)>=scnd_strt)) |
			    ((date_now.get(Calendar.HOUR_OF_DAY)==hour_strt) &  (date_now.get(Calendar.MINUTE)>mnte_strt)) |
			    ( date_now.get(Calendar.HOUR_OF_DAY)>hour_strt)  &  (date_now.get(Calendar.HOUR_OF_DAY)<hour_stop) |
			    ((date_now.get(Calendar.HOUR_OF_DAY)==hour_stop) & (date_now.get(Calendar.MINUTE)<mnte_stop)) |
			    ((date_now.get(Calendar.HOUR_OF_DAY)==hour_stop) & (date_now.get(Calendar.MINUTE)==mnte_stop) & (date_now.get(Calendar.SECOND)<=scnd_stop)));
	}
}
