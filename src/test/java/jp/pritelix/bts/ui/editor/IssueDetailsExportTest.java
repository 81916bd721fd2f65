/*
 * Opens an existing issue in the multi-page editor, opens the details export dialog from its
 * overview page, then runs the export that the dialog's OK would run, writing HTML into a
 * temporary directory. The page text is then checked for the header, the footer and each issue
 * field as a label followed by its value. The editor, the overview page and the dialog are passed
 * out of UI-thread lambdas through one-element arrays, and the overview page is read by reflection
 * from a private editor field.
 */
package jp.pritelix.bts.ui.editor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenDetailsExportDlgAction;
import jp.pritelix.bts.ui.action.OpenIssueAction;
import jp.pritelix.bts.ui.navigator.ExportIssues;

import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The details export of the issue open in the editor, from the dialog its export action opens.
 */
public class IssueDetailsExportTest {

	@BeforeClass
	public static void open() {
		Bts.openProject("h6details");
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@Test
	public void detailsOfOpenIssueToHtml() throws Exception {
		final Issue issue = ExportIssues.add("Crash", "Bug", "2", "tester", "2024/03/01 10:00", null, "2024/04/01 00:00");
		final IssueMultiPageEditor[] editor = new IssueMultiPageEditor[1];
		final OverviewPart[] overview = new OverviewPart[1];
		Bts.ui(() -> {
			OpenIssueAction open = new OpenIssueAction(OpenIssueAction.OPEN_EXIST_ISSUE);
			open.setIssue(issue);
			open.run();
			editor[0] = BtsPlugin.getInstance().getActiveEditor();
			try {
				// The export action needs the overview page, which the editor keeps in a private
				// field.
				Field page = IssueMultiPageEditor.class.getDeclaredField("overviewPage");
				page.setAccessible(true);
				overview[0] = (OverviewPart) page.get(editor[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Run asynchronously so the test thread stays free to wait for the dialog shell while the
		// action's run has not returned.
		Bts.uiAsync(() -> new OpenDetailsExportDlgAction(overview[0], editor[0]).run());
		final Shell shell = Bts.waitDialog(10000);
		assertNotNull(shell);
		final IssueDetailsExportDialog[] dialog = new IssueDetailsExportDialog[1];
		// A JFace window stores itself as its shell's data, which gives the test the dialog's
		// fields.
		Bts.ui(() -> dialog[0] = (IssueDetailsExportDialog) shell.getData());
		final File dir = ExportIssues.tempDir("h6details");
		final File file = new File(dir, "Crash.html");
		Bts.ui(() -> {
			// HTML output is chosen, with header and footer text that the page check below looks
			// for.
			dialog[0].fileHTMRdi.setSelection(true);
			dialog[0].headerTxt.setText("Head H6");
			dialog[0].footerTxt.setText("Foot H6");
			// what okPressed runs once its file dialog returns the file
			new IssueDetailsExport(dialog[0], file.getPath(), dir.getPath()).exportRun();
			dialog[0].close();
			// Closed in the same UI run, before the page is read, so no editor is left open for
			// the other tests.
			BtsPlugin.getInstance().closeEditor(editor[0], false);
		});

		// Tags become spaces and whitespace runs fold to one space, so each field reads as label,
		// value and a trailing space.
		String page = ExportIssues.text(file);
		// Each entry ends in a space so a value cannot pass as the prefix of a longer one; the
		// issue added with status 2 is expected to show as Assigned.
		String[] shown = { "Head H6", issue.getDisplayIssueID(), "Title Crash ", "Category Bug ", "Priority High ",
				"Status " + IssueStatus.ASSIGNED.getDescription() + " ", "Assigned tester ", "Deadline 2024/04/01 ",
				"Secret bug OFF ", "Suspend OFF ", "Attachment " + Messages.getString("IssueDetailsExport.0") + " ",
				"Created by tester ", "Created 2024/03/01 10:00 ", "Updated 2024/03/01 10:00 ",
				"Description About Crash ", "Foot H6" };
		for (int i = 0; i < shown.length; i++) {
			assertTrue(shown[i] + " in " + page, page.contains(shown[i]));
		}
		// The stylesheet is written beside the page in the export directory.
		assertTrue(new File(dir, "output.css").exists());
	}
}
