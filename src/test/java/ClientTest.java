/*
 * Runs the whole client on a configuration with one eye per job class, then checks that the
 * scheduler ended and that every eye was configured. Market hours are shut, so the jobs only
 * configure themselves. date_stop, three seconds ahead, is what lets Client.main return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

public class ClientTest {

	@Test
	public void runsEveryEyeUntilDateStop() throws Exception {
		String[] classes = {"NewsJobAP", "NewsJobBW", "NewsJobCNN", "NewsJobNYT", "NewsJobReuters", "NewsJobYahoo", "StockJobGoogle"};
		String eyes = "";
		// Stock eyes always name StockJobGoogle, so only news eyes take their class from the
		// array.
		for (String cl : classes)
			eyes += cl.startsWith("News") ? Fixture.news("client" + cl, Class.forName(cl), "client", "b") : Fixture.stock("client" + cl);
		Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY, eyes);
		// the client takes the default scheduler, so the listener sees its jobs
		Set<String> configured = ConcurrentHashMap.newKeySet();
		Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
		// Jobs run on scheduler threads, hence the concurrent set that this listener fills.
		sched.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "test";
			}
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				if (Util.loadDataMap(context).getBooleanValue("configured"))
					configured.add(context.getJobDetail().getKey().getName());
			}
		});
		Client.main(new String[] {Fixture.root + "/config.xml"});
		assertTrue(sched.isShutdown());
		Set<String> ids = new TreeSet<String>();
		for (String cl : classes) ids.add("client" + cl);
		// Equal sets mean each eye id was configured at least once and no other job name was.
		assertEquals(ids, new TreeSet<String>(configured));
	}
}
