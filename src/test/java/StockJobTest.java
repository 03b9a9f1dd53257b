/*
 * Checks that the stock job writes one CSV row per configured company, and that it zips the files
 * once two have piled up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class StockJobTest {

	@Test
	public void writesRowPerSymbolAndZipsFiles() throws Exception {
		// The quotes have no volume column and no row for NONE, and the job writes those values as
		// NaN.
		Files.writeString(new File(Fixture.root, "quotes.csv").toPath(), "symbol,last\nAAPL,101.5\n");
		File out = Fixture.config(Fixture.SHUT, Fixture.NO_HOLIDAY, Fixture.stock("stock"));
		StockJob job = Fixture.execute(new StockJobGoogle(), "stock");
		// max_jobs 1: each run writes the rows of the one before
		job.collect();
		job.collect();
		File[] csv = Fixture.files(out, ".csv");
		assertEquals(1, csv.length);
		// Columns come in name order, separated by semicolons.
		assertEquals(List.of("date;last;symbol;time;volume",
				job.date + ";101.5;AAPL;" + job.time + ";NaN",
				job.date + ";NaN;NONE;" + job.time + ";NaN"), Files.readAllLines(csv[0].toPath()));
		// zip_files 2: the second file makes the day's first part
		job.collect();
		assertEquals(0, Fixture.files(out, ".csv").length);
		// After the third run, no CSV file is left, and a zip of two entries is named after the
		// day.
		assertArrayEquals(new File[] {new File(out, job.date + "-1.zip")}, Fixture.files(out, ".zip"));
		try (ZipFile zip = new ZipFile(new File(out, job.date + "-1.zip"))) {
			assertEquals(2, zip.size());
		}
	}
}
