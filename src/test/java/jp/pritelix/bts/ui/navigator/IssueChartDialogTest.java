/*
 * Adds three issues to a fresh project, opens the chart dialog from the issue list view and checks
 * the PNG the chart is drawn to in the plugin's state location. A redraw for one category and a
 * date range must change that file and match, byte for byte, the chart IssueChartRender draws for
 * the one issue left, while a from date after the to date must be refused with a message and leave
 * the file as it was. Each test opens its own dialog, and the After method closes it and clears
 * automatic answers.
 */
package jp.pritelix.bts.ui.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenChartDlgAction;
import jp.pritelix.bts.util.IssueChartRender;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chart dialog as the chart action opens it, redrawn for a category and a date range.
 */
public class IssueChartDialogTest {

	/**
	 * The file both the dialog and IssueChartRender write, so each test compares its bytes before
	 * and after a redraw.
	 */
	private static final File PNG = new File(BtsPlugin.getInstance().getStateLocation() + "/bug.png");

	private static Issue crash;

	private IssueChartDialog dialog;

	@BeforeClass
	public static void open() {
		Bts.openProject("h6chart");
		// The only issue in the Bug category created inside the range the first test picks; it is
		// closed, the other two stay open.
		crash = ExportIssues.add("Crash", "Bug", "5", "tester", "2024/03/01 10:00", "2024/03/05 10:00", null);
		ExportIssues.add("Slow", "Bug", "1", "tester", "2024/03/10 10:00", null, null);
		ExportIssues.add("Color", "Request", "1", "tester", "2024/03/02 10:00", null, null);
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@After
	public void closeDialog() {
		Bts.stopAnswer();
		Bts.clearAnswered();
		if (dialog != null) {
			Bts.ui(() -> dialog.close());
		}
	}

	@Test
	public void chartForCategoryAndDateRange() throws Exception {
		openDialog();
		byte[] all = Files.readAllBytes(PNG.toPath());
		Bts.ui(() -> {
			dialog.frmDateTxt.setText("2024/03/01");
			dialog.toDateTxt.setText("2024/03/05");
			uncheck(dialog.getShell(), "Request");
		});
		// Presses the redraw button, found by its label.
		Bts.press(dialog.getShell(), Messages.getString("IssueChartDialog.9"));
		byte[] shown = Files.readAllBytes(PNG.toPath());
		// The redraw must change the file from the chart of all issues drawn on opening.
		assertFalse(java.util.Arrays.equals(all, shown));

		// What the dialog drew is the chart of the one issue left: Crash.
		List expected = new ArrayList();
		expected.add(crash);
		// Rendering the expected chart overwrites the same file, which is why the dialog's bytes
		// were kept in shown beforehand.
		new IssueChartRender(expected).createChart();
		assertArrayEquals(Files.readAllBytes(PNG.toPath()), shown);
	}

	@Test
	public void fromDateAfterToDateIsRefused() throws Exception {
		openDialog();
		byte[] before = Files.readAllBytes(PNG.toPath());
		Bts.ui(() -> {
			dialog.frmDateTxt.setText("2024/03/05");
			dialog.toDateTxt.setText("2024/03/01");
		});
		// Dialogs are answered automatically, so the refusal message does not block and its text
		// is recorded.
		Bts.answer(true);
		Bts.press(dialog.getShell(), Messages.getString("IssueChartDialog.9"));
		assertTrue(Bts.answered().toString(),
				Bts.answered().toString().contains(jp.pritelix.bts.util.Messages.getString("BTSUtility.3")));
		// The refused range drew nothing, so the file is unchanged.
		assertArrayEquals(before, Files.readAllBytes(PNG.toPath()));
	}

	private void openDialog() throws Exception {
		final ViewPart[] view = new ViewPart[1];
		Bts.ui(() -> {
			try {
				view[0] = (ViewPart) BtsPlugin.getInstance().getPage().showView(BtsPlugin.ID_VIEW_ISSUELIST);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Deleted first, so the exists check below proves opening the dialog drew the chart.
		PNG.delete();
		Bts.uiAsync(() -> new OpenChartDlgAction(view[0]).run());
		final Shell shell = Bts.waitDialog(10000);
		assertNotNull(shell);
		Bts.ui(() -> dialog = (IssueChartDialog) shell.getData());
		assertTrue(PNG.exists());
	}

	/**
	 * Clears the check of every table item whose text is the category, in any table nested under
	 * parent.
	 */
	private static void uncheck(Composite parent, String category) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Table) {
				TableItem[] items = ((Table) children[i]).getItems();
				for (int j = 0; j < items.length; j++) {
					if (category.equals(items[j].getText())) {
						items[j].setChecked(false);
					}
				}
			} else if (children[i] instanceof Composite) {
				uncheck((Composite) children[i], category);
			}
		}
	}
}
