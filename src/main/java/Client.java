/*
 * Reads the schedule settings through Util, waits until the configured start date, then registers
 * one Quartz job per configured entry, all sharing the same cron pattern and time zone. It then
 * starts the scheduler, waits until the stop date and shuts it down. Control runs from main
 * through configScheduler into run, and every step runs on the calling thread. Util must already
 * hold the configuration path before run is called.
 */
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Data collection client for all-eyes-on-your-financial-data
 */
public class Client {
	
	/**
	 * Cron expression used by every job's trigger; it is interpreted in time_zone.
	 */
	private String cron_ptrn;
	/**
	 * The start and stop dates are parsed with the form_date pattern in time_zone.
	 */
	private String date_stop;
	private String date_strt;
	private String form_date;
	private String time_zone;
	/**
	 * Maps each job id to a class name; run casts both to String, so a non-String entry fails only
	 * that job.
	 */
	private TreeMap<Object, Object> comp;
	
	private static Logger _log = LoggerFactory.getLogger(Client.class);
	
	/**
	 * @description Main entry for client
	 * @param args: input arguments
	 */
	public static void main(String[] args) {
		showLogo();
		if (args.length > 0) {
			// The configuration path has to be set before run, because configScheduler reads every
			// setting through Util.
			Util.setConfig(args[0]);
			Client client = new Client();
			client.run();
		} else {
			// With no argument nothing is scheduled, and the program ends after the logo.
			_log.error("Unable to locate configuration file");
		}
	}
	
	/**
	 * @description Show logo of all-eyes-on-your-financial-data
	 */
	private static void showLogo() {
		System.out.println("                                                                                                                       ");
		System.out.println("                                                                      `:+yhmNNMNNmhs:                                  ");
		System.out.println("                                                                   -odMMMMMNmdddmNMMNo                                 ");
		System.out.println("                                                                `/dMMMmy+-`       --                                   ");
		System.out.println("                                                               -dMMNy:   ``-////-`                                     ");
		System.out.println("                                                              /NMMh-  `:sdNMMMMMMNh/`                                  ");
		System.out.println("                                                              -+yo  -smMMNmy+//+hNMMd.                                 ");
		System.out.println("                                                                 `:hMMMmo-       -mMMm`                                ");
		System.out.println("                                                                -hMMNh:`          -NMMs                                ");
		System.out.println("         `./ossso/-`+sss .sss-`.:+oss     `-/ossso/-`+sss     `sNMMh:              hMMm       ./ossssssssssssssssso    ");
		System.out.println("       .odNMMMMMMMMmNMMM :MMMddNMMMMN   .smMMMMMMMMMmNMMM    .dMMN+`               sMMN`    `sNMMMMMMMMMMMMMMMMMMMm    ");
		System.out.println("      +mMMNh+:-:/ymMMMMM :MMMMMmy+/:-  +NMMmy/:-:/ymMMMMM   -mMMd-./oo+-`          yMMN     oMMMo:-----------------    ");
		System.out.println("     /MMMhhdds`   .sMMMM :MMMMo.      +MMMy.       .sMMMM  `mMMm-sNMMMMMd:        `NMMy     yMMM:````````              ");
		System.out.println("     dMMN-NMMN.     dMMM :MMMs        mMMm`          mMMM  +MMM:sMMMMMMMMN.       oMMM:     .dMMNmmmmmmmdhs:           ");
		System.out.println("     dMMN`-//.      mMMM :MMM+        mMMm`    .shs.`mMMM  yMMN dMMMMMMMMM:      /MMMs       `/yhdddddddmMMMy          ");
		System.out.println("     /MMMh-       .yMMMM :MMM+        /MMMh-   :mNmohMMMM  +MMM//NMMMMMMMh`    `+NMMy`           ````````sMMM-         ");
		System.out.println("      /mMMNh+/::+yNMMMMM :MMM+         /mMMNho/:+sdNMMMMM  `hMMNo/ymNMNd+`    :dMMNo``::::::::::::::::::/dMMN.         ");
		System.out.println("       .+dNMMMMMMMMdNMMM :MMM+          .+dNMMMMMMMNdNMMM   `oNMMNhs+/-.`.-:odMMMh-  .MMMMMMMMMMMMMMMMMMMMMd:          ");
		System.out.println("         `.:+ooo+:.`/ooo .ooo-            `.:+ooo+:.`hMMM     `+hNMMMNNNNNNMMMms-    `ooooooooooooooooooo/.`           ");
		System.out.println("                                                     dMMN        `-+oyhhhhys/-`                                        ");
		System.out.println("                                                    :MMMy                                                              ");
		System.out.println("                                                  .oNMMm.                                                              ");
		System.out.println("                                               /mNMMMMs`                                                               ");
		System.out.println("                                               +NNdy/`                                                                 ");
		System.out.println("                                                                                                                       ");
		System.out.println("                                        -=* all eyes on your financial data *=-                                        ");
		System.out.println("                                                                                                                       ");
	}
	
	/**
	 * @description Configure scheduler
	 * @return boolean
	 */
	private boolean configScheduler() {
		_log.info("Configuring scheduler");
		try {			
			cron_ptrn = Util.getString(Util.parseXMLelement("schedule", "cron_ptrn"));
			date_stop = Util.getString(Util.parseXMLelement("schedule", "date_stop"));
			date_strt = Util.getString(Util.parseXMLelement("schedule", "date_strt"));			
			form_date = Util.getString(Util.parseXMLelement("schedule", "form_date"));
			time_zone = Util.getString(Util.parseXMLelement("schedule", "time_zone"));	
			comp = Util.parseXMLparameter("eye", "id", "class");
		} catch (Exception e) {
			_log.error(e.toString());
		}
		// The non-short-circuit & checks every field, and any null gives false. An exception
		// part-way through the try leaves the later fields null, so this returns false and run
		// aborts with "Configuration error" before any scheduler is created.
		return cron_ptrn != null & date_stop != null & date_strt != null & form_date != null & time_zone != null & comp != null;
	}
	
	/**
	 * @description Run client
	 */
	public void run() {
		try {
			if (!configScheduler())
				throw new Exception("Configuration error");
			_log.info("Initializing scheduler");
			SchedulerFactory sf = new StdSchedulerFactory();
			Scheduler sched = sf.getScheduler();
			try {
				_log.info("Waiting");
				// The wait is the start time minus now, in milliseconds. For example, a start of
				// 10:00:00 with the clock at 09:59:30 gives 30000.
				DateFormat sdf = new SimpleDateFormat(form_date);
		    	sdf.setTimeZone(TimeZone.getTimeZone(time_zone));
		    	Date d_strt = sdf.parse(date_strt);
		    	Calendar date_now = Calendar.getInstance();
		    	// getTime returns epoch milliseconds, so this zone does not change the difference;
		    	// only parsing date_strt depends on time_zone.
		    	date_now.setTimeZone(TimeZone.getTimeZone(time_zone));
				// If the start date has already passed, the negative value makes Thread.sleep
				// throw. The catch logs it and scheduling goes ahead at once.
				Thread.sleep(d_strt.getTime() - date_now.getTime().getTime());
			} catch (Exception e) {
				_log.error(e.toString());
			}
			try {		
				_log.info("Scheduling jobs");
				// TreeMap keys come out in sorted order, so jobs are added in id order.
				Iterator<Object> it = comp.keySet().iterator();
				while (it.hasNext()) {
					try {
						String id = (String)it.next();
						String cl = (String)comp.get(id);
						_log.info("Adding " + cl + " (id: " + id + ")");
						// The named class must implement org.quartz.Job, otherwise asSubclass
						// throws. The per-entry catch logs that and moves on to the remaining ids.
						// The "configured" false flag tells CollectJob.configure to read its
						// settings on the first execution.
						JobDetail job = JobBuilder.newJob(Class.forName(cl).asSubclass(org.quartz.Job.class))                	
								.withIdentity(id, "group")
								.usingJobData("configured", false)
								.build();
						// Map keys are unique, so each "trigger_" + id identity is unique within
						// "group".
						CronTrigger trigger = TriggerBuilder.newTrigger()
								.withIdentity("trigger_" + id, "group")
								.withSchedule(CronScheduleBuilder.cronSchedule(cron_ptrn).inTimeZone(TimeZone.getTimeZone(time_zone)))
								.build();
						sched.scheduleJob(job, trigger);
					} catch (Exception e) {
						_log.error(e.toString());
					}
				}				
			} catch (Exception e) {
				_log.error(e.toString());
			}			
			_log.info("Starting scheduler");
			// Triggers can only fire after start, so every job is registered before this call.
			sched.start();
			try {
				DateFormat sdf = new SimpleDateFormat(form_date);
		    	sdf.setTimeZone(TimeZone.getTimeZone(time_zone));
		    	Date d_stop = sdf.parse(date_stop);
		    	Calendar date_now = Calendar.getInstance();
		    	date_now.setTimeZone(TimeZone.getTimeZone(time_zone));
				// The wait works the same way as the start wait. If the stop date is already past,
				// sleep throws and the scheduler is shut down immediately.
				Thread.sleep(d_stop.getTime() - date_now.getTime().getTime());
			} catch (Exception e) {
				_log.error(e.toString());
			}
			_log.info("Stopping scheduler");
			// Passing true waits for jobs that are currently executing to finish before returning.
			sched.shutdown(true);
		} catch (Exception e) {
			// Catches the configuration error and any failure to create, start or stop the
			// scheduler, and only logs it.
			_log.error(e.toString());
		}
	}
}
