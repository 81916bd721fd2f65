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
		assertTrue(page, page.contains(" Total 1 1 0 1 3 33.3 "));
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

	/** Runs the dialog's export of the chosen kind to HTML, for March 2024; returns the page text. */
	private static String export(final Function<IssueClassifiedExportDialog, Button> kind, final String name) {
		dir = ExportIssues.tempDir("h6export");
		final File file = new File(dir, name);
		Bts.ui(() -> {
			IssueClassifiedExportDialog dialog = new IssueClassifiedExportDialog(BtsPlugin.getInstance().getShell());
			dialog.create();
			try {
				dialog.fileHTMRdi.setSelection(true);
				kind.apply(dialog).setSelection(true);
				dialog.frmDateTxt.setText("2024/03/01");
				dialog.toDateTxt.setText("2024/03/31");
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
				dialog.close();
			}
		});
		return ExportIssues.text(file);
	}
}
