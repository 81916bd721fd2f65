package jp.pritelix.bts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueAttribute;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ExportIssues;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The counting rules of the chart: per day, the registrations and the changes to closed up to
 * the end of that day, from the first to the last such day.
 */
public class IssueChartRenderTest {

	@BeforeClass
	public static void open() {
		Bts.openProject("h6render");
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@Test
	public void countsRegistrationsAndClosingsPerDay() throws Exception {
		List issues = new ArrayList();
		// Opened totals are 1, 3, 3. Closings are Leak at 18:00 on 3/2 and Crash on 3/3, giving 0,
		// 1, 2. Remaining is opened minus closed: 1, 2, 1.
		issues.add(ExportIssues.add("Crash", "Bug", "5", "tester", "2024/03/01 10:00", "2024/03/03 09:00", null));
		Issue slow = ExportIssues.add("Slow", "Bug", "3", "tester", "2024/03/02 12:00", null, null);
		issues.add(slow);
		issues.add(ExportIssues.add("Leak", "Bug", "5", "tester", "2024/03/02 08:00", "2024/03/02 18:00", null));
		// Neither a title change nor a status change to other than closed counts, nor widens the range.
		IssueHistory resolved = ExportIssues.history(slow, IssueAttribute.STATUS_VALUE,
				IssueStatus.RESOLVED.getDescription(), "2024/03/04 10:00");
		IssueHistory title = ExportIssues.history(slow, IssueAttribute.TITLE_VALUE, "Slower", "2024/03/10 10:00");
		new SendIssueFacade().updateVersion(slow, new IssueHistory[] { resolved, title }, null, null);
		// An issue that is not in the list is not counted.
		ExportIssues.add("Other", "Bug", "1", "tester", "2024/02/20 10:00", null, null);

		TimeSeriesCollection dataset = new IssueChartRender(issues).createDataset();

		// The series are opened, closed and remaining, in that order.
		assertEquals(3, dataset.getSeriesCount());
		TimeSeries opened = dataset.getSeries(0);
		assertEquals(Arrays.asList(new Day(1, 3, 2024), new Day(2, 3, 2024), new Day(3, 3, 2024)),
				opened.getTimePeriods());
		assertEquals("[1, 3, 3]", values(opened));
		assertEquals("[0, 1, 2]", values(dataset.getSeries(1)));
		assertEquals("[1, 2, 1]", values(dataset.getSeries(2)));
	}

	@Test
	public void oneDayIsDrawn() throws Exception {
		List issues = new ArrayList();
		issues.add(ExportIssues.add("Today", "Bug", "5", "tester", "2024/04/01 10:00", null, null));
		new IssueChartRender(issues).createChart();

		// The opened series' first colour appears in the plot, above the legend.
		BufferedImage png = ImageIO.read(new File(BtsPlugin.getInstance().getStateLocation() + "/bug.png"));
		int marked = 0;
		// The bottom 40 px are skipped so that the legend swatch of the same colour is not
		// counted.
		for (int y = 0; y < png.getHeight() - 40; y++) {
			for (int x = 0; x < png.getWidth(); x++) {
				// The alpha byte is masked off before comparing colours.
				if ((png.getRGB(x, y) & 0xFFFFFF) == 0xFF5555) marked++;
			}
		}
		assertTrue(marked > 0);
	}

	private static String values(TimeSeries series) {
		List list = new ArrayList();
		for (int i = 0; i < series.getItemCount(); i++) {
			list.add(Integer.valueOf(series.getValue(i).intValue()));
		}
		return list.toString();
	}
}
