/*
 * Drives the Navigator view through the same paths a user takes: toolbar actions, context-menu
 * items, a double-click and the project dialog. The checks look at the project configuration, the
 * tree nodes, the files on disk and the TCP server. One view is shown once and shared by every
 * test. Each test works on a project with its own SSID, and any project still open is closed after
 * each test. Every widget access goes through Bts.ui on the UI thread, and values come back to the
 * test thread in one-element arrays, because a lambda cannot assign a local variable.
 */
package jp.pritelix.bts.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Iterator;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenProjectConfigDlgAction;
import jp.pritelix.bts.ui.action.RefreshAction;
import jp.pritelix.bts.ui.issuelist.IssueListView;
import jp.pritelix.bts.ui.preference.BtsPreference;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project jobs of the Navigator (create, edit, open, close, delete) through its toolbar,
 * context menu and double-click, and the rules they rest on.
 */
public class NavigatorViewTest {

	/**
	 * Set once by show on the UI thread; every helper reaches the tree, its menu and the toolbar
	 * through it.
	 */
	private static NavigatorView view;

	@BeforeClass
	public static void show() {
		// Closes a project left open by an earlier run, so the first test starts with no open
		// project.
		if (CurrentProject.getInsance().isOpen()) Bts.closeProject();
		// showView must run on the UI thread, and its checked exception is wrapped because the
		// lambda cannot throw it.
		Bts.ui(() -> {
			try {
				view = (NavigatorView) BtsPlugin.getInstance().getPage().showView(BtsPlugin.ID_VIEW_NAVIGATOR);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Runs after every test, even a failing one, so the next test never starts inside this test's
	 * open project.
	 */
	@After
	public void tidy() {
		Bts.stopAnswer();
		if (CurrentProject.getInsance().isOpen()) Bts.closeProject();
	}

	@Test
	public void createProjectThroughDialog() {
		String ssid = unique("new");
		// Queued asynchronously because the action opens the dialog. The test thread must stay
		// free to wait for the dialog's shell, waiting up to 5000 ms.
		Bts.uiAsync(() -> toolbar(OpenProjectConfigDlgAction.class).run());
		Shell shell = Bts.waitDialog(5000);
		ProjectConfigDialog dialog = dialogOf(shell);
		// Slots 0 and 1 hold the error message and the OK state after only the user name is typed.
		// Slots 2 and 3 hold the same after all three fields are filled. They are asserted on the
		// test thread, after Bts.ui returns.
		Object[] state = new Object[4];
		Bts.ui(() -> {
			// A user name alone: the empty project name is refused.
			text(dialog, "userNameTxt").setText("tester");
			state[0] = dialog.getErrorMessage();
			state[1] = Boolean.valueOf(okButton(shell).isEnabled());
			text(dialog, "projectNameTxt").setText("Created");
			text(dialog, "ssidTxt").setText(ssid);
			state[2] = dialog.getErrorMessage();
			state[3] = Boolean.valueOf(okButton(shell).isEnabled());
		});
		assertEquals(Messages.getString("ProjectConfigDialogValidate.0"), state[0]);
		assertEquals(Boolean.FALSE, state[1]);
		assertNull(state[2]);
		assertEquals(Boolean.TRUE, state[3]);

		// Pressing OK stores the configuration. The config, the tree label and the project's base
		// directory are then checked in turn.
		Bts.press(shell, "OK");
		assertEquals("Created", ProjectConfigManager.getProjectConfig(ssid).getProjectName());
		assertEquals("Created", node(ssid).getTextName());
		// File.list returns null when the path is not a directory, so the assertion needs a
		// directory that exists and holds at least one entry.
		String[] files = new File(BTSUtility.getBaseDir(ssid)).list();
		assertTrue(files != null && files.length > 0);
	}

	@Test
	public void editSettingsRenamesProject() {
		String ssid = unique("edit");
		Bts.newProject(ssid);
		select(node(ssid));
		// The label comes from the action package's Messages, not from the navigator Messages that
		// this package resolves by default.
		Bts.uiAsync(() -> pick(jp.pritelix.bts.ui.action.Messages.getString("OpenProjectConfigDlgAction.2")));
		Shell shell = Bts.waitDialog(5000);
		ProjectConfigDialog dialog = dialogOf(shell);
		Bts.ui(() -> {
			// The SSID cannot be changed when editing.
			assertFalse(text(dialog, "ssidTxt").isEnabled());
			text(dialog, "projectNameTxt").setText("Renamed");
		});
		Bts.press(shell, "OK");
		assertEquals("Renamed", ProjectConfigManager.getProjectConfig(ssid).getProjectName());
		// Editing keeps the user name the project was created with; only the project name is
		// changed.
		assertEquals("tester", ProjectConfigManager.getProjectConfig(ssid).getUserName());
		assertEquals("Renamed", node(ssid).getTextName());
	}

	@Test
	public void openCloseAndDeleteProject() throws Exception {
		String ssid = unique("life");
		Bts.newProject(ssid);

		// open: double-click on the closed project
		select(node(ssid));
		// A double-click on a tree reaches its listeners as SWT.DefaultSelection, so firing it
		// directly with an empty Event opens the selected project.
		Bts.ui(() -> view.getViewer().getControl().notifyListeners(SWT.DefaultSelection, new Event()));
		assertTrue(CurrentProject.getInsance().isCurrentProject(ssid));
		// The Socket constructor throws when nothing accepts on the port, so this line fails the
		// test unless opening the project started the TCP server.
		new Socket("127.0.0.1", BtsPreference.getInstance().getTCPPort()).close();
		ProjectNode project = node(ssid);
		assertTrue(project.isOpen());
		assertNotNull(project.getReleaseNode());
		assertNotNull(project.getDraftNode());
		assertNotNull(project.getConflictNode());
		assertNotNull(project.getGarbageBoxNode());
		// The member list child is keyed by this client's address, and its label is the user name.
		BtsTreeNode me = project.getMemberListNode().getChild(ClientList.getMyInfo().getClientAddress());
		assertEquals("tester", me.getTextName());

		// close: context menu of the open project
		select(project);
		Bts.ui(() -> pick(jp.pritelix.bts.ui.action.Messages.getString("CloseProjectAction.0")));
		assertFalse(CurrentProject.getInsance().isOpen());
		assertFalse(node(ssid).isOpen());
		assertFalse(node(ssid).hasChildren());
		// a closed server socket is released once its thread has left accept()
		join("TCPServer");
		assertFalse(listening(BtsPreference.getInstance().getTCPPort()));

		// delete: context menu of the closed project, confirmed
		Bts.answer(true);
		select(node(ssid));
		Bts.ui(() -> pick(jp.pritelix.bts.ui.action.Messages.getString("DeleteProjectAction.0")));
		// A delete removes the stored config, the dialog-settings section, the base directory and
		// the tree node together.
		assertNull(ProjectConfigManager.getProjectConfig(ssid));
		assertNull(BtsPlugin.getInstance().getProjectDialogSettings().getSection(ssid));
		assertFalse(new File(BTSUtility.getBaseDir(ssid)).exists());
		assertNull(node(ssid));
	}

	@Test
	public void deleteDeclinedKeepsProject() {
		String ssid = unique("keep");
		Bts.newProject(ssid);
		// Declines the confirmation, so nothing of the project may be removed.
		Bts.answer(false);
		select(node(ssid));
		Bts.ui(() -> pick(jp.pritelix.bts.ui.action.Messages.getString("DeleteProjectAction.0")));
		assertNotNull(ProjectConfigManager.getProjectConfig(ssid));
		assertTrue(new File(BTSUtility.getBaseDir(ssid)).exists());
		assertNotNull(node(ssid));
	}

	@Test
	public void openProjectOffersCloseNotDelete() {
		String ssid = unique("menu");
		Bts.openProject(ssid);
		select(node(ssid));
		String[] shown = new String[1];
		Bts.ui(() -> shown[0] = menuLabels());
		String labels = shown[0];
		assertTrue(labels, labels.contains(jp.pritelix.bts.ui.action.Messages.getString("CloseProjectAction.0")));
		assertFalse(labels, labels.contains(jp.pritelix.bts.ui.action.Messages.getString("DeleteProjectAction.0")));
		// An open project offers neither Delete nor Open, only Close.
		assertFalse(labels, labels.contains(jp.pritelix.bts.ui.action.Messages.getString("OpenProjectAction.0")));
	}

	@Test
	public void refreshBuildsCategoriesAndSelectionNarrowsIssueList() {
		String ssid = unique("cat");
		Bts.openProject(ssid);
		ExportIssues.add("One", "Bug", "1", "tester", "2024/03/01 10:00", null, null);
		ExportIssues.add("Two", "Bug", "1", "tester", "2024/03/02 10:00", null, null);
		ExportIssues.add("Three", "Request", "1", "tester", "2024/03/03 10:00", null, null);
		// stored without telling the listeners: only a refresh shows them
		assertNull(node(ssid).getReleaseNode().getCategoryNode("Bug"));
		Bts.ui(() -> new RefreshAction().run());

		ReleaseNode release = node(ssid).getReleaseNode();
		assertEquals(2, release.getCategoryNode("Bug").getChildCount());
		// The release node holds three children, and the Bug category holds both Bug issues.
		assertEquals(3, release.getChildCount());

		int[] rows = new int[3];
		select(release.getCategoryNode("Bug"));
		Bts.ui(() -> rows[0] = issueRows());
		select(node(ssid).getDraftNode());
		Bts.ui(() -> rows[1] = issueRows());
		select(release);
		Bts.ui(() -> rows[2] = issueRows());
		// The issue list follows the selection: the Bug category gives 2 rows, the empty draft
		// node 0, and the whole release all 3.
		assertEquals(2, rows[0]);
		assertEquals(0, rows[1]);
		assertEquals(3, rows[2]);
	}

	// ---- helpers

	/** A fresh SSID (up to 20 characters), since the settings outlive a run. */
	private static String unique(String prefix) {
		// The remainder has at most nine digits, plus a minus sign when nanoTime is negative. So
		// "life" gives at most 14 characters.
		return prefix + (System.nanoTime() % 1000000000L);
	}

	/** The project node of ssid in the view's current tree, or null. */
	private static ProjectNode node(String ssid) {
		ProjectNode[] found = new ProjectNode[1];
		// The tree's input is the root node. getChild returns null when no child has that SSID,
		// and the cast fails if the child is not a ProjectNode.
		Bts.ui(() -> found[0] = (ProjectNode) ((BtsTreeNode) view.getViewer().getInput()).getChild(ssid));
		return found[0];
	}

	private static int issueRows() {
		// Counts the rows in the issue list view's table at the moment of the call, on the UI
		// thread.
		IssueListView issues = BtsPlugin.getInstance().getIssueView();
		return issues.getViewer().getTable().getItemCount();
	}

	private static ProjectConfigDialog dialogOf(Shell shell) {
		ProjectConfigDialog[] dialog = new ProjectConfigDialog[1];
		// A JFace Window stores itself as its shell's data, which is how the shell found by
		// waitDialog leads back to the dialog.
		Bts.ui(() -> dialog[0] = (ProjectConfigDialog) shell.getData());
		return dialog[0];
	}

	private static void select(BtsTreeNode node) {
		// Selecting through the viewer rather than the tree widget lets the viewer's selection
		// listeners react as they do for a click.
		Bts.ui(() -> view.getViewer().setSelection(new StructuredSelection(node)));
	}

	/** Shows the context menu of the selection and chooses the item labelled label. */
	private static void pick(String label) {
		// Must be called on the UI thread. Sending SWT.Show lets the menu's show listeners fill
		// its items for the current selection before they are read.
		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			// Mnemonic markers are removed, so "&Close" matches "Close". The first match is
			// selected and the loop stops.
			if (label.equals(items[i].getText().replaceAll("&", ""))) {
				items[i].notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static String menuLabels() {
		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		StringBuffer buf = new StringBuffer();
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			buf.append(items[i].getText().replaceAll("&", "")).append('|');
		}
		// Hide is sent after reading, so the menu does not stay in its shown state for the next
		// pick.
		menu.notifyListeners(SWT.Hide, new Event());
		return buf.toString();
	}

	/**
	 * Returns the action of the first toolbar item whose action is an instance of actionClass, and
	 * fails the test when there is none.
	 */
	private static IAction toolbar(Class actionClass) {
		IContributionItem[] items = view.getViewSite().getActionBars().getToolBarManager().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem && actionClass.isInstance(((ActionContributionItem) items[i]).getAction())) {
				return ((ActionContributionItem) items[i]).getAction();
			}
		}
		throw new AssertionError("no toolbar action " + actionClass);
	}

	/** A private Text field of the dialog. */
	static Text text(ProjectConfigDialog dialog, String name) {
		try {
			// getDeclaredField sees only fields declared on ProjectConfigDialog itself, and
			// setAccessible allows reading the private field. Any reflection failure becomes a
			// RuntimeException.
			Field field = ProjectConfigDialog.class.getDeclaredField(name);
			field.setAccessible(true);
			return (Text) field.get(dialog);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Depth-first search of parent's descendants for the first Button labelled OK once '&' is
	 * removed. Returns null when none is found.
	 */
	static Button okButton(Composite parent) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button && "OK".equals(((Button) children[i]).getText().replaceAll("&", ""))) {
				return (Button) children[i];
			}
			if (children[i] instanceof Composite) {
				Button b = okButton((Composite) children[i]);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** Waits up to 5 s for the threads of that name to end. */
	private static void join(String name) throws InterruptedException {
		// Takes a snapshot of the live threads and joins each one with that name for up to 5000
		// ms. The method returns quietly when none match or a thread is still running.
		Iterator threads = Thread.getAllStackTraces().keySet().iterator();
		while (threads.hasNext()) {
			Thread thread = (Thread) threads.next();
			if (name.equals(thread.getName())) thread.join(5000);
		}
	}

	private static boolean listening(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
