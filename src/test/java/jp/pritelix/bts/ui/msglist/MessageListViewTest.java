/*
 * Drives the message list view through its toolbar actions, its context menu and the dialogs they
 * open, with the member list cut down to one member served by this workbench's own server, and
 * checks both the table rows and the stored messages. Each test starts clean: no stored messages,
 * no automatic answers or recorded ones, and only the test member. Dialogs are opened with uiAsync
 * and awaited with waitDialog, and their widgets are located by type and style through find rather
 * than by name. Rows can appear after a send returns, so waitRows polls the table before
 * asserting.
 */
package jp.pritelix.bts.ui.msglist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenMessageDlgAction;
import jp.pritelix.bts.ui.action.OpenMsgFilterDlgAction;
import jp.pritelix.bts.ui.preference.BtsPreference;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message view with a second member "bob" on 127.0.0.2, which is this workbench's own TCP
 * server (the real sendMessage server stores what it receives in the same project).
 */
public class MessageListViewTest {

	/**
	 * Shown in open and shared by all tests; open runs again when the no-project test reopens the
	 * project.
	 */
	private static MessageListView view;

	@BeforeClass
	public static void open() {
		Bts.openProject("h5msg");
		IWorkbenchPage page = Bts.window().getActivePage();
		Bts.ui(() -> {
			try {
				// showView must run on the UI thread, and its checked exception is rethrown
				// unchecked because the lambda cannot throw it.
				view = (MessageListView) page.showView(BtsPlugin.ID_VIEW_MESSAGELIST);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@AfterClass
	public static void close() {
		Bts.stopAnswer();
		Bts.closeProject();
	}

	@Before
	public void clean() {
		// Automatic answers from a previous test are stopped and its recorded answers dropped, so
		// answered() holds only this test's dialogs.
		Bts.stopAnswer();
		Bts.clearAnswered();
		MessagePacketFacade facade = new MessagePacketFacade();
		MessagePacket[] all = facade.getAllMessage();
		// Every stored message is deleted, then the content provider refreshed so the table
		// matches the empty store.
		for (int i = 0; i < all.length; i++) {
			facade.deleteByMessageID(all[i]);
		}
		((MessageListViewContentProvider) view.getViewer().getContentProvider()).refresh(null);
		// Opening the project rebuilt the member list; only the test members stay.
		ClientList.clear();
		// The member uses this workbench's own TCP port, so a message sent to it is received and
		// stored by the same project.
		member("127.0.0.2", "bob", BtsPreference.getInstance().getTCPPort());
		assertEquals(0, rows());
	}

	@Test
	public void sendToMemberArrivesAndKeepsCopy() {
		send("hello bob", null, "bob");
		// One received by bob's server, one kept as the sender's copy.
		waitRows(2);
		// Counted in the store, not the table: both the received message and the kept copy carry
		// the text.
		assertEquals(2, texts().stream().filter("hello bob"::equals).count());
	}

	@Test
	public void sendToAllReportsUnreachableMember() {
		// One port above the server's, where nothing listens, so the send to this member fails.
		member("127.0.0.3", "dave", BtsPreference.getInstance().getTCPPort() + 1); // nobody listens
		// Dialogs are answered yes automatically, so the failure report does not block and its
		// text is recorded.
		Bts.answer(true);
		send("hello all", null, null);
		waitRows(2);
		// Polls up to 50 times at 100 ms, about 5 seconds, for the failure report to be answered.
		for (int i = 0; i < 50 && Bts.answered().isEmpty(); i++) {
			Bts.sleep(100);
		}
		assertTrue(Bts.answered().toString().contains("dave"));
		// Two stored: the reachable member's message and the sender's copy, none for the
		// unreachable member.
		assertEquals(2, texts().size());
	}

	@Test
	public void readShowsTextAndMarksRead() {
		// Stored straight through the facade, without any network send.
		add("U", "bob", "line one\nline two", "2024/01/01");
		waitRows(1);
		// Selecting the first row shows its text in the view and marks the message opened.
		select();
		final String[] shown = new String[1];
		Bts.ui(() -> shown[0] = view.getMsgTxt().getText());
		assertEquals("line one\nline two", shown[0]);
		int opened = 0;
		MessagePacket[] stored = new MessagePacketFacade().getAllMessage();
		for (int i = 0; i < stored.length; i++) {
			opened += stored[i].isOpened() ? 1 : 0;
		}
		// Exactly one stored message is opened after the selection.
		assertEquals(1, opened);
	}

	@Test
	public void replyQuotesTextToSender() {
		add("U", "bob", "a\nb", "2024/01/01");
		waitRows(1);
		select();
		// Opens the reply dialog from the selected row's context menu.
		Shell dialog = contextMenu(Messages.getString("MessageListView.6"));
		final Object[] state = new Object[2];
		Bts.ui(() -> {
			state[0] = find(dialog, Combo.class).get(0).getText();
			state[1] = multiText(dialog).getText();
		});
		// Cancelled so no reply is sent; the combo and text were read before.
		Bts.press(dialog, "Cancel");
		assertTrue(((String) state[0]).startsWith("bob"));
		// The reply text starts with a blank line, then each original line quoted with '>'.
		assertEquals("\n>a\n>b", state[1]);
	}

	@Test
	public void attachmentIsDownloaded() throws Exception {
		File file = File.createTempFile("h5in", ".txt");
		byte[] data = "attached bytes".getBytes("UTF-8");
		Files.write(file.toPath(), data);
		send("with file", file.getPath(), "bob");
		// The received message and the sender's copy both carry the attachment.
		waitRows(2);
		MessagePacket[] stored = new MessagePacketFacade().getAllMessage();
		for (int i = 0; i < stored.length; i++) {
			// Each stored message keeps the original file name, and its attachment written back
			// out matches the sent bytes.
			assertEquals(file.getName(), stored[i].getAttachFileName());
			File out = File.createTempFile("h5out", ".txt");
			new AttachmentUtility().writeLocalFromWorkspace(stored[i], out.getPath());
			assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		}
	}

	@Test
	public void deleteRemovesRow() {
		add("U", "bob", "to delete", "2024/01/01");
		waitRows(1);
		select();
		// Picked on the UI thread and waited for, unlike contextMenu, since no dialog is expected,
		// so the view has updated before rows is read.
		Bts.ui(() -> pick(jp.pritelix.bts.ui.action.Messages.getString("DeleteMessageAction.0")));
		assertEquals(0, rows());
		assertEquals(0, new MessagePacketFacade().getAllMessage().length);
	}

	@Test
	public void filterRules() {
		add("U", "bob", "alpha", "2020/01/10");
		add("S", "carl", "beta", "2020/01/20");
		add("I", "bob", "gamma alpha", "2020/02/01");
		waitRows(3);
		// The dialog with its defaults saves an empty filter, which shows all.
		Bts.uiAsync(() -> toolbar(OpenMsgFilterDlgAction.class).run());
		Bts.press(Bts.waitDialog(5000), "OK");
		assertEquals(3, rows());

		String contains = Messages.getString("MessageFilterDialog.7");
		String notContains = Messages.getString("MessageFilterDialog.8");
		// With the three messages above: the system box alone keeps two and the user box alone
		// one; the text that two share keeps those two and its negation the other; a from date
		// between the first two sends keeps the two later ones, a to date equal to the second send
		// keeps the first two, both together keep one; the first sender's name hides his two
		// messages, and both names joined by '|' hide all three.
		assertEquals(2, filtered(true, false, contains, "", "", "", ""));
		assertEquals(1, filtered(false, true, contains, "", "", "", ""));
		assertEquals(2, filtered(true, true, contains, "alpha", "", "", ""));
		assertEquals(1, filtered(true, true, notContains, "alpha", "", "", ""));
		assertEquals(2, filtered(true, true, contains, "", "2020/01/15", "", ""));
		assertEquals(2, filtered(true, true, contains, "", "", "2020/01/20", ""));
		assertEquals(1, filtered(true, true, contains, "", "2020/01/15", "2020/01/20", ""));
		assertEquals(1, filtered(true, true, contains, "", "", "", "bob"));
		assertEquals(0, filtered(true, true, contains, "", "", "", "bob|carl"));
		// An all-open filter is left in place so later tests see every row.
		assertEquals(3, filtered(true, true, contains, "", "", "", ""));
	}

	@Test
	public void filterDialogClosesOnOkWithoutAProject() {
		// With no project open the dialog's OK still has to close it and save the filter.
		Bts.closeProject();
		try {
			Bts.uiAsync(() -> toolbar(OpenMsgFilterDlgAction.class).run());
			Shell dialog = Bts.waitDialog(5000);
			Bts.ui(() -> find(dialog, Text.class).get(0).setText("saved"));
			Bts.press(dialog, "OK");
			final boolean[] closed = new boolean[1];
			Bts.ui(() -> closed[0] = dialog.isDisposed());
			assertTrue(closed[0]);
			assertEquals("saved", MessageFilterManager.getMessageFilter().getMessage());
		} finally {
			// Reopening runs open again, showing the view anew, and the all-open filter is
			// restored for later tests.
			open();
			filtered(true, true, Messages.getString("MessageFilterDialog.7"), "", "", "", "");
		}
	}

	/**
	 * Saves the filter through MessageFilterManager, reapplies the filters to the view's viewer
	 * and returns the rows left visible.
	 */
	private int filtered(boolean system, boolean user, String combo, String text, String from, String to, String senders) {
		MessageFilter filter = new MessageFilter();
		filter.setMsgSystemChk(system);
		filter.setMsgUserChk(user);
		filter.setMessageCmb(combo);
		filter.setMessage(text);
		filter.setFrmDate(from);
		filter.setToDate(to);
		filter.setSenderChk(senders);
		MessageFilterManager.modify(null, filter);
		Bts.ui(() -> new MessageListViewFilter(view.getViewer()).addMessageFilters());
		return rows();
	}

	private static void add(String type, String from, String text, String sent) {
		MessagePacket message = new MessagePacket();
		message.setMessageType(type);
		message.setFromUser(from);
		message.setMessage(text);
		message.setSent(BTSUtility.createDate(sent));
		new MessagePacketFacade().addMessage(message);
	}

	private static void member(String address, String name, int port) {
		ClientInfo info = new ClientInfo();
		info.setClientAddress(address);
		info.setClientName(name);
		info.setPort(port);
		ClientList.add(info);
	}

	/** Sends through the view's "new message" toolbar action and its dialog; member null = all. */
	private static void send(String text, String attachment, String member) {
		Bts.uiAsync(() -> toolbar(OpenMessageDlgAction.class).run());
		Shell dialog = Bts.waitDialog(5000);
		Bts.ui(() -> {
			// The first check box is the send-to-all box, ticked only when no member is given.
			Button all = find(dialog, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
			all.setSelection(member == null);
			Combo combo = find(dialog, Combo.class).get(0);
			for (int i = 0; i < combo.getItemCount(); i++) {
				// Matching the name followed by a space keeps a member from matching a longer name
				// that starts with it; with member null nothing matches and the all box decides.
				if (combo.getItem(i).startsWith(member + " ")) combo.select(i);
			}
			multiText(dialog).setText(text);
			if (attachment != null) {
				// The one single-line text field takes the attachment path; the multi-line one
				// holds the message.
				find(dialog, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) == 0).findFirst().get().setText(attachment);
			}
		});
		Bts.press(dialog, "OK");
	}

	/**
	 * Finds the view's toolbar action of the given class and fails the test if there is none.
	 */
	private static org.eclipse.jface.action.IAction toolbar(Class actionClass) {
		IContributionItem[] items = view.getViewSite().getActionBars().getToolBarManager().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem && actionClass.isInstance(((ActionContributionItem) items[i]).getAction())) {
				return ((ActionContributionItem) items[i]).getAction();
			}
		}
		throw new AssertionError("no toolbar action " + actionClass);
	}

	/** Chooses the context-menu item of the selected row; a dialog it opens is returned. */
	private static Shell contextMenu(String label) {
		Bts.uiAsync(() -> pick(label));
		return Bts.waitDialog(5000);
	}

	private static void select() {
		Bts.ui(() -> view.getViewer().setSelection(new StructuredSelection(view.getViewer().getElementAt(0))));
	}

	/**
	 * Fires Show first so the menu fills its items for the current selection, then fires Selection
	 * on the first item whose text starts with the label.
	 */
	private static void pick(String label) {
		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText().startsWith(label)) {
				items[i].notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static Text multiText(Shell dialog) {
		return find(dialog, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) != 0).findFirst().get();
	}

	/**
	 * Searches all descendants depth first in child order, so get(0) is the first matching control
	 * in that order.
	 */
	private static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) found.add(type.cast(children[i]));
			if (children[i] instanceof Composite) found.addAll(find((Composite) children[i], type));
		}
		return found;
	}

	private static int rows() {
		final int[] n = new int[1];
		// The table may be read only on the UI thread.
		Bts.ui(() -> n[0] = view.getViewer().getTable().getItemCount());
		return n[0];
	}

	private static void waitRows(int n) {
		// Polls up to 50 times at 100 ms, then asserts the exact count, so one row too many also
		// fails.
		for (int i = 0; i < 50 && rows() < n; i++) {
			Bts.sleep(100);
		}
		assertEquals(n, rows());
	}

	private static List<String> texts() {
		List<String> texts = new ArrayList<>();
		MessagePacket[] stored = new MessagePacketFacade().getAllMessage();
		for (int i = 0; i < stored.length; i++) {
			texts.add(stored[i].getMessage());
		}
		return texts;
	}
}
