package jp.pritelix.bts.ui.issuelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.ui.action.OpenIssueFilterDlgAction;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IssueUtility;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The issue list sorted by a column and filtered through its filter dialog, one kind of field at
 * a time, over three released issues:
 * alpha (Bug#1, High, opened, created 2024/01/10), beta (Bug#2, Low, assigned to carol, secret,
 * created 2024/02/10) and gamma (Bug#3, High, closed, suspended, overdue, created 2024/03/10).
 */
public class IssueListFilterTest {

	private static IssueListView view;

	@BeforeClass
	public static void open() throws Exception {
		Bts.openProject("h4list");
		Bts.ui(() -> {
			try {
				view = (IssueListView) Bts.window().getActivePage().showView(BtsPlugin.ID_VIEW_ISSUELIST);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Status "1", "2" and "5" are opened, assigned and closed. Gamma's 2020 deadline has
		// passed, which makes it overdue.
		release("alpha crash", "null pointer", "High", "1", "", false, false, null, "2024/01/10");
		release("beta slow", "takes long", "Low", "2", "carol", true, false, null, "2024/02/10");
		release("gamma", "", "High", "5", "", false, true, "2020/01/01", "2024/03/10");
		// as selecting the released issues in the navigator does
		Bts.ui(() -> new IssueListViewFilter(view).setIssueTypeFilter("R"));
	}

	@AfterClass
	public static void close() {
		// Stops automatic message-box answers even when badDateIsRefusedAndTheDialogStaysOpen
		// failed before its own stopAnswer.
		Bts.stopAnswer();
		// later views start without a saved filter again
		((DialogSettings) BtsPlugin.getInstance().getDialogSettings()).removeSection(IssueFilterManager.SECTION_NAME);
		Bts.closeProject();
	}

	@Test
	public void sortedByTheClickedColumnAndReversedByASecondClick() {
		// An empty setup saves the all-shown filter, so the sort sees all three rows.
		filtered(d -> {
		});
		// Column 2 is the title column, the one titles() reads. The first click sorts ascending.
		Bts.ui(() -> view.getViewer().getTable().getColumn(2).notifyListeners(SWT.Selection, new Event()));
		assertEquals(Arrays.asList("alpha crash", "beta slow", "gamma"), titles());
		Bts.ui(() -> view.getViewer().getTable().getColumn(2).notifyListeners(SWT.Selection, new Event()));
		assertEquals(Arrays.asList("gamma", "beta slow", "alpha crash"), titles());
	}

	@Test
	public void filteredByTextFields() {
		assertEquals(3, filtered(d -> {
		}));
		assertEquals(Arrays.asList("alpha crash"), filteredTitles(d -> text(d, 0).setText("Bug#1")));
		assertEquals(Arrays.asList("beta slow"), filteredTitles(d -> text(d, 1).setText("beta")));
		// "Does not contain beta" leaves alpha and gamma.
		assertEquals(2, filtered(d -> {
			text(d, 1).setText("beta");
			combo(d, 0).select(1); // does not contain
		}));
		assertEquals(Arrays.asList("alpha crash"), filteredTitles(d -> text(d, 2).setText("pointer")));
	}

	@Test
	public void filteredByCreationDates() {
		// From 2024/02/01 leaves beta and gamma, and to 2024/02/28 leaves alpha and beta. Both
		// dates together leave only beta.
		assertEquals(2, filtered(d -> text(d, 3).setText("2024/02/01")));
		assertEquals(2, filtered(d -> text(d, 4).setText("2024/02/28")));
		assertEquals(Arrays.asList("beta slow"), filteredTitles(d -> {
			text(d, 3).setText("2024/02/01");
			text(d, 4).setText("2024/02/28");
		}));
	}

	@Test
	public void filteredByUncheckedAssigneeAndPriority() {
		// Alpha and gamma have an empty assignee and stay shown. Only beta is hidden.
		assertEquals(2, filtered(d -> check(table(d, 0), "carol", false)));
		assertEquals(Arrays.asList("beta slow"), filteredTitles(d -> check(table(d, 1), "High", false)));
	}

	@Test
	public void filteredByStatusAndOptions() {
		// checks: opened, assigned, resolved, verified, closed, secret, suspended, overdue
		assertEquals(Arrays.asList("beta slow", "gamma"), filteredTitles(d -> checks(d).get(0).setSelection(false)));
		// Unchecking closed, suspended or overdue hides gamma alone, and unchecking secret hides
		// beta alone.
		assertEquals(2, filtered(d -> checks(d).get(4).setSelection(false)));
		assertEquals(Arrays.asList("alpha crash", "gamma"), filteredTitles(d -> checks(d).get(5).setSelection(false)));
		assertEquals(2, filtered(d -> checks(d).get(6).setSelection(false)));
		assertEquals(Arrays.asList("alpha crash", "beta slow"), filteredTitles(d -> checks(d).get(7).setSelection(false)));
	}

	@Test
	public void badDateIsRefusedAndTheDialogStaysOpen() {
		// Saves a title filter first, so the cancelled dialog can be shown to leave it in place.
		filtered(d -> text(d, 1).setText("alpha"));
		// Message boxes are answered automatically from here on, and each one is recorded.
		Bts.answer(true);
		Bts.clearAnswered();
		Shell dialog = openDialog();
		Bts.ui(() -> {
			reset(dialog);
			// Month 13 makes this date invalid.
			text(dialog, 3).setText("2024/13/45");
		});
		Bts.press(dialog, "OK");
		final boolean[] open = new boolean[1];
		Bts.ui(() -> open[0] = !dialog.isDisposed());
		// Stopped before the assertions, so a failure does not leave answering on.
		Bts.stopAnswer();
		assertTrue(open[0]);
		// Exactly one message box, the date error, was shown.
		assertEquals(1, Bts.answered().size());
		Bts.press(dialog, "Cancel");
		// the filter saved before still applies
		assertEquals(Arrays.asList("alpha crash"), titles());
		// The bad date was not saved.
		assertEquals("", IssueFilterManager.getIssueFilter().getFrmDate());
	}

	@Test
	public void issueIdsSortByTheirNumbers() {
		Issue nine = new Issue();
		nine.setCategory("Bug");
		// As strings "Bug#10" would sort before "Bug#9". Column 1 sorts IDs by their numbers, so 9
		// comes first.
		nine.setIssueID(9);
		Issue ten = new Issue();
		ten.setCategory("Bug");
		ten.setIssueID(10);
		assertTrue(new IssueListViewSorter(1).compare(null, nine, ten) < 0);
	}

	@Test
	public void savedDatesTheFilterCannotReadLimitNothing() {
		// Saves an all-shown filter first, so the settings section read below exists.
		filtered(d -> {
		});
		IDialogSettings section = BtsPlugin.getInstance().getDialogSettings().getSection(IssueFilterManager.SECTION_NAME);
		try {
			// Dashes are not the yyyy/MM/dd the dialog takes. A date the filter cannot read limits
			// nothing, so all 3 rows show.
			section.put(IssueFilterManager.KEY_FROM, "2024-02-01");
			assertEquals(3, refiltered());
			section.put(IssueFilterManager.KEY_FROM, "");
			section.put(IssueFilterManager.KEY_TO, "2024-02-28");
			assertEquals(3, refiltered());
		} finally {
			// Restored, so later rebuilt filters start with empty dates.
			section.put(IssueFilterManager.KEY_FROM, "");
			section.put(IssueFilterManager.KEY_TO, "");
		}
	}

	// ---- helpers

	/** The view's filters built again from the saved settings, as the view does when it opens. */
	private static int refiltered() {
		final int[] rows = new int[1];
		Bts.ui(() -> {
			new IssueListViewFilter(view).addIssueFilters();
			rows[0] = view.getViewer().getTable().getItemCount();
		});
		return rows[0];
	}

	/** Opens the dialog from the view's toolbar action, resets it, applies setup, presses OK. */
	private static int filtered(Consumer<Shell> setup) {
		Shell dialog = openDialog();
		Bts.ui(() -> {
			reset(dialog);
			setup.accept(dialog);
		});
		Bts.press(dialog, "OK");
		final int[] rows = new int[1];
		Bts.ui(() -> rows[0] = view.getViewer().getTable().getItemCount());
		return rows[0];
	}

	private static List<String> filteredTitles(Consumer<Shell> setup) {
		filtered(setup);
		List<String> titles = titles();
		// Sorted, so results do not depend on the column sort an earlier test left.
		titles.sort(null);
		return titles;
	}

	private static Shell openDialog() {
		OpenIssueFilterDlgAction action = new OpenIssueFilterDlgAction(view);
		// Asynchronous because the dialog blocks until it closes.
		Bts.uiAsync(() -> action.run());
		Shell dialog = Bts.waitDialog(5000);
		if (dialog == null) throw new AssertionError("no filter dialog");
		return dialog;
	}

	/** Everything shown: texts empty, "contains", every box and name checked. */
	private static void reset(Shell dialog) {
		List<Text> texts = find(dialog, Text.class);
		for (int i = 0; i < texts.size(); i++) texts.get(i).setText("");
		List<Combo> combos = find(dialog, Combo.class);
		for (int i = 0; i < combos.size(); i++) combos.get(i).select(0);
		List<Button> checks = checks(dialog);
		for (int i = 0; i < checks.size(); i++) checks.get(i).setSelection(true);
		List<Table> tables = find(dialog, Table.class);
		for (int i = 0; i < tables.size(); i++) {
			TableItem[] items = tables.get(i).getItems();
			for (int j = 0; j < items.length; j++) items[j].setChecked(true);
		}
	}

	/** Texts in order: issue ID, title, description, from, to. */
	private static Text text(Shell dialog, int index) {
		return find(dialog, Text.class).get(index);
	}

	private static Combo combo(Shell dialog, int index) {
		return find(dialog, Combo.class).get(index);
	}

	/** Tables in order: assignees, priorities. */
	private static Table table(Shell dialog, int index) {
		return find(dialog, Table.class).get(index);
	}

	private static void check(Table table, String name, boolean checked) {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (name.equals(items[i].getText())) {
				items[i].setChecked(checked);
				return;
			}
		}
		throw new AssertionError("no item " + name);
	}

	private static List<Button> checks(Shell dialog) {
		List<Button> checks = new ArrayList<>();
		List<Button> buttons = find(dialog, Button.class);
		for (int i = 0; i < buttons.size(); i++) {
			// Keeps only check buttons, in widget-tree order. The indices in
			// filteredByStatusAndOptions depend on that order.
			if ((buttons.get(i).getStyle() & SWT.CHECK) != 0) checks.add(buttons.get(i));
		}
		return checks;
	}

	private static List<String> titles() {
		final List<String> titles = new ArrayList<>();
		Bts.ui(() -> {
			TableItem[] items = view.getViewer().getTable().getItems();
			for (int i = 0; i < items.length; i++) titles.add(items[i].getText(2));
		});
		return titles;
	}

	/**
	 * Depth-first with the control itself first. Indices in text, combo and table follow the
	 * dialog's layout.
	 */
	private static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) found.addAll(find(children[i], type));
		}
		return found;
	}

	private static void release(String title, String desc, String priority, String status, String assigned,
			boolean secret, boolean suspend, String deadline, String created) throws Exception {
		Issue issue = new Issue();
		IssueUtility.createFingerPrint(issue);
		issue.setType("R");
		issue.setCategory("Bug");
		issue.setTitle(title);
		issue.setDescription(desc);
		issue.setPriority(priority);
		issue.setStatus(status);
		issue.setAssigned(assigned);
		issue.setSecretBug(secret);
		issue.setSuspend(suspend);
		issue.setDeadline(BTSUtility.createDate(deadline));
		issue.setVersion(1);
		issue.setCreateUser("tester");
		// Created one hour after midnight of the given day: "2024/02/10" becomes 2024/02/10 01:00.
		issue.setCreateDate(BTSUtility.createDate(created).getTime() + 3600000L);
		issue.setUpdateDate(System.currentTimeMillis());
		new SendIssueFacade().addIssue(issue, IssueUtility.createInitialHistory(issue), null);
		// Every registered listener is told of the issue, so the open issue list adds its row.
		List listeners = BtsPlugin.getInstance().getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			((IBtsListener) listeners.get(i)).addIssue(issue);
		}
	}
}
