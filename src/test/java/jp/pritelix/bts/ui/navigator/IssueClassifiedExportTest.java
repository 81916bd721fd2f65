package jp.pritelix.bts.ui.navigator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.widgets.Button;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The classified export as its dialog runs it for a date range: the issue list, the table per
 * assignee, the table per status and the bug chart, written as HTML pages.
 */
public class IssueClassifiedExportTest {

	private static Issue crash;

	/**
	 * The folder of the latest export. The tests read the extra files in it after export returns.
	 */
	private static File dir;

	@BeforeClass
	public static void open() {
		Bts.openProject("h6export");
		crash = ExportIssues.add("Crash", "Bug", "2", "alice", "2024/03/01 10:00", null, "2024/03/02 00:00");
		ExportIssues.add("Slow", "Bug", "3", "alice", "2024/03/02 10:00", null, null);
		ExportIssues.add("Leak", "Bug", "5", "bob", "2024/03/03 10:00", "2024/03/04 10:00", "2024/03/02 00:00");
		ExportIssues.add("Color", "Request", "1", "bob", "2024/03/04 10:00", null, null);
		// created before the range
		ExportIssues.add("Old", "Bug", "2", "bob", "2023/12/01 10:00", null, null);
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@Test
	public void issueListForDateRange() {
		String page = export(d -> d.issueListRdi, "issue.html");
		assertTrue(page, page.contains(" " + crash.getDisplayIssueID() + " Crash Bug High "
				+ IssueStatus.ASSIGNED.getDescription() + " alice 2024/03/01 10:00 "));
		assertTrue(page, page.contains(" Slow ") && page.contains(" Leak ") && page.contains(" Color "));
		assertFalse(page, page.contains(" Old "));
		// The count is 4 because Old falls before the range.
		assertTrue(page, page.contains("Issues: 4") && page.contains("Head H6") && page.contains("Foot H6"));
		// Crash is past its deadline and not closed.
		assertTrue(ExportIssues.read(new File(dir, "issue.html")).contains("src=\"error1.gif\""));
		assertTrue(new File(dir, "error1.gif").exists() && new File(dir, "warning1.gif").exists());
		assertTrue(new File(dir, "output.css").exists());
	}

	@Test
	public void countsPerAssignee() {
		String page = export(d -> d.cntAssignedRdi, "assign.html");
		// assigned, resolved, verified, closed, total, assigned rate
		assertTrue(page, page.contains(" alice 1 1 0 0 2 50.0 "));
		// Color is opened: it is counted in no column.
		assertTrue(page, page.contains(" bob 0 0 0 1 1 0.0 "));
		// 1 of 3 is 33.3, rounded to one decimal.
		assertTrue(page, page.contains(" Total 1 1 0 1 3 33.3 "));
		// The one issue outside every column is reported apart from the table.
		assertTrue(page, page.contains("not assigned): 1 "));
	}

	@Test
	public void countsPerStatus() {
		String page = export(d -> d.cntStatusRdi, "status.html");
		// count, past deadline: Crash is overdue, Leak too but it is closed.
		assertTrue(page, page.contains(" Opened 1 0 Assigned 1 1 Resolved 1 0 Verified 0 0 Not closed 3 1 Closed 1 - Total 4 - "));
	}

	@Test
	public void bugChartPerDay() {
		String page = export(d -> d.totalBugRdi, "bug.html");
		// date, opened, closed, remaining from the first registration to the last closing
		assertTrue(page, page.contains(" 3/1 1 0 1 3/2 2 0 2 3/3 3 0 3 3/4 4 1 3 Foot H6"));
		assertTrue(ExportIssues.read(new File(dir, "bug.html")).contains("src=\"bug.png\""));
		assertTrue(new File(dir, "bug.png").length() > 0);
	}

	@Test
	public void bugChartWithoutHistory() {
		// no issue was created in this range
		String page = export(d -> d.totalBugRdi, d -> d.unitDayRdi, "bug.html", "2025/06/01", "2025/06/30");
		// With no rows the page ends at the table header, without the footer, yet the chart file
		// is still written.
		assertTrue(page, page.trim().endsWith("Date () Opened Closed Remaining"));
		assertTrue(new File(dir, "bug.png").length() > 0);
	}

	@Test
	public void bugChartPerWeekAtYearEnd() {
		// December 31, 2024 is in week 1 of 2025.
		ExportIssues.add("Eve", "Bug", "5", "alice", "2024/12/20 10:00", "2024/12/31 10:00", null);
		String page = export(d -> d.totalBugRdi, d -> d.unitWeekRdi, "bug.html", "2024/12/01", "2024/12/31");
		// weeks from Sunday to Saturday, each dated by its Sunday
		assertTrue(page, page.contains("(Week) Opened Closed Remaining 12/15 1 0 1 12/22 1 0 1 12/29 1 1 0 Foot H6"));
		// January 2, 2024 and December 31, 2024 are both in a week 1, 52 weeks apart.
		ExportIssues.add("Year", "Bug", "5", "bob", "2024/01/02 10:00", "2024/12/31 10:00", null);
		// Only Year is created in this range, so it alone is counted, through its closing.
		page = export(d -> d.totalBugRdi, d -> d.unitWeekRdi, "bug.html", "2024/01/01", "2024/01/31");
		assertTrue(page, page.contains("(Week) Opened Closed Remaining 12/31 1 0 1 1/7 1 0 1 "));
		assertTrue(page, page.contains(" 12/15 1 0 1 12/22 1 0 1 12/29 1 1 0 Foot H6"));
		// The weeks from 12/31 to 12/22 make 52 rows of " 1 0 1 ", so split gives 53 pieces. The
		// two week-1 dates must not fall into one row.
		assertTrue(page, page.split(" 1 0 1 ").length == 53);
	}

	/** Runs the dialog's export of the chosen kind to HTML, for March 2024; returns the page text. */
	private static String export(final Function<IssueClassifiedExportDialog, Button> kind, final String name) {
		// Uses the day unit and March 2024.
		return export(kind, d -> d.unitDayRdi, name, "2024/03/01", "2024/03/31");
	}

	/** Runs the dialog's export of the chosen kind and unit to HTML, for the range; returns the page text. */
	private static String export(final Function<IssueClassifiedExportDialog, Button> kind,
			final Function<IssueClassifiedExportDialog, Button> unit, final String name, final String from,
			final String to) {
		// A fresh folder per call keeps one export's files from passing for another's.
		dir = ExportIssues.tempDir("h6export");
		final File file = new File(dir, name);
		Bts.ui(() -> {
			IssueClassifiedExportDialog dialog = new IssueClassifiedExportDialog(BtsPlugin.getInstance().getShell());
			// create() builds the widgets without opening, so the fields exist and nothing blocks.
			dialog.create();
			try {
				dialog.fileHTMRdi.setSelection(true);
				kind.apply(dialog).setSelection(true);
				// Selecting a radio button from code does not deselect its siblings in SWT, so the
				// default unit is cleared first.
				dialog.unitDayRdi.setSelection(false);
				unit.apply(dialog).setSelection(true);
				dialog.frmDateTxt.setText(from);
				dialog.toDateTxt.setText(to);
				dialog.headerTxt.setText("Head H6");
				dialog.footerTxt.setText("Foot H6");
				// the list okPressed hands to the export after its file dialog
				Method condition = IssueClassifiedExportDialog.class.getDeclaredMethod("addCondition");
				condition.setAccessible(true);
				List list = (List) condition.invoke(dialog);
				new IssueClassifiedExport(dialog, list, file.getPath(), dir.getPath()).exportRun();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				// Closed in finally so that a failed export leaves no dialog behind for later
				// tests.
				dialog.close();
			}
		});
		return ExportIssues.text(file);
	}
}
