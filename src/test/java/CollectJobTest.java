/*
 * Checks that a news job saves only when its market is open, in four cases: today listed as a
 * holiday, hours that never occur, hours spanning the whole day, and a window ending this hour.
 * Each config call replaces config.xml and returns a new output folder, so each job is executed
 * right after its own config. Days and hours are read in UTC, the time zone the config gives the
 * market.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CollectJobTest {

	@Test
	public void collectsOnlyOnMarketDaysAndHours() throws Exception {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(utc);
		// A Saturday or Sunday in UTC is no market day, so the open cases then expect no file.
		int day = Calendar.getInstance(utc).get(Calendar.DAY_OF_WEEK);
		Fixture.page("market", "1", "<p class=\"b\">One</p>");
		// Today's UTC date, in the form_hday format, makes today a holiday despite open hours.
		File holiday = Fixture.config(Fixture.OPEN, sdf.format(new Date()), Fixture.news("holiday", NewsJobAP.class, "market", "b"));
		Fixture.execute(new NewsJobAP(), "holiday");
		File shut = Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY, Fixture.news("shut", NewsJobAP.class, "market", "b"));
		Fixture.execute(new NewsJobAP(), "shut");
		File open = Fixture.config(Fixture.OPEN, Fixture.NO_HOLIDAY, Fixture.news("open", NewsJobAP.class, "market", "b"));
		Fixture.execute(new NewsJobAP(), "open");
		// from the hour before to minute 59:59 of this hour
		int hour = Calendar.getInstance(utc).get(Calendar.HOUR_OF_DAY);
		// This needs a separate site because titles are shared, and the open job already saved the
		// page titled market 1.
		Fixture.page("closing", "1", "<p class=\"b\">One</p>");
		// At 14:20 UTC the window is 13:00:00 to 14:59:59, which holds the current time.
		File closing = Fixture.config("<hour_strt>" + (hour - 1) + "</hour_strt><mnte_strt>0</mnte_strt><scnd_strt>0</scnd_strt><hour_stop>"
				+ hour + "</hour_stop><mnte_stop>59</mnte_stop><scnd_stop>59</scnd_stop>", Fixture.NO_HOLIDAY, Fixture.news("closing", NewsJobAP.class, "closing", "b"));
		Fixture.execute(new NewsJobAP(), "closing");
		assertEquals(0, Fixture.files(holiday, ".xml").length);
		assertEquals(0, Fixture.files(shut, ".xml").length);
		assertEquals(day == Calendar.SATURDAY || day == Calendar.SUNDAY ? 0 : 1, Fixture.files(open, ".xml").length);
		assertEquals(day == Calendar.SATURDAY || day == Calendar.SUNDAY ? 0 : 1, Fixture.files(closing, ".xml").length);
	}

	@Test
	public void missingElementFailsConfiguration() throws Exception {
		Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY,
				Fixture.news("lack1", NewsJobAP.class, "lack", "b").replace("<txt_cls>b</txt_cls>", "")
				+ Fixture.stock("lack2").replace("<stock_xml_attr>data</stock_xml_attr>", ""));
		// Each eye lacks one required element, txt_cls or stock_xml_attr, so configuration fails.
		assertFalse(new NewsJobAP().configureLocal("lack1"));
		assertFalse(new StockJobGoogle().configureLocal("lack2"));
	}
}
