package jp.pritelix.bts.ui.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.facade.ReceiveReleaseIssueFacade;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditor;
import jp.pritelix.bts.ui.editor.OverviewPart;
import jp.pritelix.bts.ui.issuelist.IssueListView;
import jp.pritelix.bts.ui.preference.BtsPreference;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.IssueUtility;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The issue jobs through the real actions and editor: a new issue saved as a draft, sent to every
 * member, moved to the garbage box, a draft deleted, a vote, an issue file imported.
 * The other member is "bob" on 127.0.0.2: this workbench's own TCP server, whose sendIssue server
 * stores what it receives in the same project (a released issue it already has becomes a conflict
 * copy "C"). The mail of a send is IssueMailTest's.
 */
public class IssueActionsTest {

	/**
	 * A loopback address, so bob's messages reach this host's own server.
	 */
	private static final String MEMBER = "127.0.0.2";

	private static IssueListView view;

	/** Keeps bob in the member list: a send first clears it and joins, and nobody answers here. */
	private static volatile boolean keepMember;

	@BeforeClass
	public static void open() {
		// All tests of this class share one project, and rows from earlier tests stay. Each test
		// uses its own titles because stored() picks by title.
		Bts.openProject("h4issue");
		Bts.ui(() -> {
			try {
				view = (IssueListView) Bts.window().getActivePage().showView(BtsPlugin.ID_VIEW_ISSUELIST);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@AfterClass
	public static void close() {
		keepMember = false;
		Bts.stopAnswer();
		Bts.ui(() -> BtsPlugin.getInstance().closeAllIssueEditors());
		Bts.closeProject();
	}

	@Before
	public void clean() {
		// Each test starts without auto-answers, without the member thread and with no editor
		// open.
		Bts.stopAnswer();
		Bts.clearAnswered();
		keepMember = false;
		Bts.ui(() -> BtsPlugin.getInstance().closeAllIssueEditors());
	}

	@Test
	public void newIssueWithAttachmentIsSavedAsDraft() throws Exception {
		IssueMultiPageEditor editor = openEditor(new OpenIssueAction(OpenIssueAction.OPEN_NEW_ISSUE));
		File file = tempFile("draft attachment");
		attach(editor, file);
		write(editor, "Bug", "a draft", null);
		assertTrue(dirty(editor));

		// the editor's save (Ctrl+S) runs SaveIssueAction
		Bts.ui(() -> editor.doSave(null));

		Issue draft = stored("a draft", "D");
		assertNotNull(draft);
		// A draft has version 0 until it is sent.
		assertEquals(0, draft.getVersion().intValue());
		assertEquals(40, draft.getFingerPrint().length());
		assertEquals(1, draft.getAttachmentList().size());
		assertEquals(file.getName(), ((Attachment) draft.getAttachmentList().get(0)).getDisplayName());
		assertFalse(dirty(editor));
		assertTrue(listed(draft));

		// saved again: the same draft is updated, its attachment removed
		Bts.ui(() -> {
			// The attachment list is the viewer's input, so clearing it drops the attachment from
			// what the next save stores.
			OverviewPart page = overview(editor);
			((List) page.attachViewer.getInput()).clear();
			texts(editor).get(0).setText("a draft, changed");
		});
		Bts.ui(() -> editor.doSave(null));
		// The update replaced the title, so the old one is no longer found.
		assertNull(stored("a draft", "D"));
		Issue changed = stored("a draft, changed", "D");
		assertEquals(draft.getFingerPrint(), changed.getFingerPrint());
		assertEquals(0, changed.getAttachmentList().size());
	}

	@Test
	public void draftIsSentToEveryMember() throws Exception {
		IssueMultiPageEditor draftEditor = openEditor(new OpenIssueAction(OpenIssueAction.OPEN_NEW_ISSUE));
		File file = tempFile("sent attachment");
		attach(draftEditor, file);
		write(draftEditor, "Request", "to send", null);
		Bts.ui(() -> draftEditor.doSave(null));
		Issue draft = stored("to send", "D");

		// the draft opened from the list, sent from its editor's toolbar action
		String reached = send(draft, "the first comment");
		// reached is the failure message, to show whom the send did reach.
		assertTrue(reached, reached.contains("bob"));

		// released under its category, with history, comment and the attachment's content
		assertNull(new ModifyIssueFacade().getByFingerPrint(draft.getFingerPrint(), "D"));
		Issue released = new ModifyIssueFacade().getByFingerPrint(draft.getFingerPrint(), "R");
		assertNotNull(released);
		assertEquals("Request", released.getCategory());
		assertEquals(1, released.getVersion().intValue());
		assertTrue(released.getIssueID() > 0);
		assertEquals(IssueHistory.ISSUE_INITIAL_REGIST, released.getIssueHistories()[0].getUpdateAttribute());
		assertEquals("the first comment", released.getCommentHistories()[0].getDescription());
		Attachment attachment = (Attachment) released.getAttachmentList().get(0);
		// Written from the workspace next to the temp file, then compared byte for byte with the
		// original.
		File copy = new File(file.getPath() + ".copy");
		new AttachmentUtility().writeLocalFromWorkspace(attachment, copy.getPath());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(listed(released));
		assertFalse(listed(draft));

		// bob's server received it (here: the same version again, kept as a conflict copy)
		Issue received = waitStored(draft.getFingerPrint(), "C");
		assertNotNull(received);
		assertEquals("to send", received.getTitle());
		assertTrue(sentMessage("R").contains("bob"));
	}

	@Test
	public void releasedIssueMovesToGarbageBox() throws Exception {
		Issue released = release("to garbage");
		// Started before the action, since the send clears the member list.
		keepMember();
		SendGarbageIssueAction action = new SendGarbageIssueAction();
		action.setIssue(released);
		CountDownLatch done = start(action);
		// The action waits in its modal confirm dialog while the test thread presses Yes.
		Bts.press(dialog(Messages.getString("SendGarbageIssueAction.2")), "Yes");
		assertTrue(done.await(30, TimeUnit.SECONDS));

		Issue garbage = waitStored(released.getFingerPrint(), "G");
		assertNotNull(garbage);
		assertNull(new ModifyIssueFacade().getByFingerPrint(released.getFingerPrint(), "R"));
		IssueHistory[] histories = garbage.getIssueHistories();
		assertEquals(IssueHistory.ISSUE_MOVE_GARBAGE, histories[0].getUpdateAttribute());
		// The initial registration plus the move, with the move first at index 0.
		assertEquals(2, histories.length);
		assertTrue(listed(garbage));
		assertFalse(listed(released));

		// sent as G: the sender's copy names bob, and bob's server recorded what it received
		for (int i = 0; i < 100 && sentMessage("G").indexOf("bob") < 0; i++) {
			Bts.sleep(100);
		}
		keepMember = false;
		assertTrue(sentMessage("G").contains("bob"));
	}

	@Test
	public void draftIsDeleted() throws Exception {
		Issue draft = draft("to delete");
		DeleteIssueAction action = new DeleteIssueAction();
		action.setIssue(draft);
		// The delete confirmation is a message dialog. The answering loop presses its default
		// button from inside the modal loop, so Bts.ui returns.
		Bts.answer(true);
		Bts.ui(() -> action.run());
		Bts.stopAnswer();
		assertNull(new ModifyIssueFacade().getByFingerPrint(draft.getFingerPrint(), "D"));
		assertFalse(listed(draft));
	}

	@Test
	public void voteRaisesTheCount() throws Exception {
		Issue released = release("to vote");
		OpenIssueAction openAction = new OpenIssueAction(OpenIssueAction.OPEN_EXIST_ISSUE);
		openAction.setIssue(released);
		IssueMultiPageEditor editor = openEditor(openAction);
		final ImageHyperlink[] link = new ImageHyperlink[1];
		final OverviewPart[] page = new OverviewPart[1];
		Bts.ui(() -> page[0] = overview(editor));
		// The vote link is the hyperlink whose text begins with that message; get() fails the test
		// if there is none.
		Bts.ui(() -> link[0] = find(pages(editor), ImageHyperlink.class).stream()
				.filter(l -> l.getText().startsWith(jp.pritelix.bts.ui.editor.Messages.getString("OverviewPart.40").trim()))
				.findFirst().get());

		OpenVoteDlgAction action = new OpenVoteDlgAction(page[0], link[0]);
		action.setIssue(released);
		// Asynchronous because the vote dialog is modal; it is pressed from the test thread.
		Bts.uiAsync(() -> action.run());
		Bts.press(dialog(jp.pritelix.bts.ui.editor.Messages.getString("VoteDialog.0")),
				jp.pritelix.bts.ui.editor.Messages.getString("VoteDialog.6"));
		// the broadcast voteAdd comes back to this host, whose server drops it: one vote
		Bts.sleep(1500);
		assertEquals(1, new VoteDAOFacade().getSum(released.getFingerPrint()));
		final String[] text = new String[1];
		Bts.ui(() -> text[0] = link[0].getText());
		// Every digit in the link text is kept, so the count must be its only number.
		assertEquals(text[0], 1, Integer.parseInt(text[0].replaceAll("[^0-9]", "")));
		assertEquals("tester", new VoteDAOFacade().get(released.getFingerPrint())[0].getVoteUser());
	}

	@Test
	public void issueFileIsImported() throws Exception {
		// an issue file as BtsMailSender writes it: the serialized released issue
		Issue issue = new Issue();
		// A new fingerprint, so no row stored earlier collides.
		IssueUtility.createFingerPrint(issue);
		issue.setType("R");
		issue.setCategory("Bug");
		issue.setTitle("imported");
		issue.setStatus("1");
		issue.setSecretBug(false);
		issue.setSuspend(false);
		// Version 3 and id 7 are checked after the import, to show that it keeps them.
		issue.setVersion(3);
		issue.setIssueID(7);
		issue.setCreateDate(System.currentTimeMillis());
		issue.setUpdateDate(System.currentTimeMillis());
		issue.setIssueHistories(IssueUtility.createInitialHistory(issue));
		File file = File.createTempFile("h4test", ".bts");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(issue);
		out.close();

		// what ImportIssueAction does with the file it is given (its file chooser is native)
		Issue importIssue = (Issue) new ObjectInputStream(new FileInputStream(file)).readObject();
		ReceiveReleaseIssueFacade facade = new ReceiveReleaseIssueFacade();
		facade.importReleaseIssue(importIssue);
		facade.saveImportMessage();
		new VoteDAOFacade().cleanInsert(importIssue.getVotes());

		Issue stored = new ModifyIssueFacade().getByFingerPrint(issue.getFingerPrint(), "R");
		assertEquals("imported", stored.getTitle());
		assertEquals(3, stored.getVersion().intValue());
		assertEquals(IssueHistory.ISSUE_INITIAL_REGIST, stored.getIssueHistories()[0].getUpdateAttribute());
	}

	// ---- helpers

	/**
	 * Opens the draft in its editor, writes the comment and sends it with SendReleaseIssueAction
	 * (confirmed) while bob is a member; returns the reached members the result dialog lists.
	 */
	static String send(Issue draft, String comment) throws InterruptedException {
		OpenIssueAction openAction = new OpenIssueAction(OpenIssueAction.OPEN_EXIST_ISSUE);
		openAction.setIssue(draft);
		IssueMultiPageEditor editor = openEditor(openAction);
		write(editor, null, null, comment);
		keepMember();
		try {
			SendReleaseIssueAction send = new SendReleaseIssueAction();
			CountDownLatch done = start(send);
			// The confirm dialog comes first, then the result dialog. Its list is read before its
			// button closes it.
			Bts.press(dialog(Messages.getString("SendReleaseIssueAction.3")), Messages.getString("SendReleaseIssueAction.6"));
			Shell result = dialog(Messages.getString("SendReleaseIssueAction.13"));
			String reached = shellText(result);
			Bts.press(result, Messages.getString("SendReleaseIssueAction.16"));
			// the action stores the sent message after the result dialog
			assertTrue(done.await(30, TimeUnit.SECONDS));
			return reached;
		} finally {
			keepMember = false;
		}
	}

	/** Runs the action on the UI thread without waiting, for one that opens a modal dialog; the latch opens when it returns. */
	static CountDownLatch start(IAction action) {
		CountDownLatch done = new CountDownLatch(1);
		// If run throws, countDown is never reached and the caller's await times out.
		Bts.uiAsync(() -> {
			action.run();
			done.countDown();
		});
		return done;
	}

	static IssueMultiPageEditor openEditor(OpenIssueAction action) {
		final IssueMultiPageEditor[] editor = new IssueMultiPageEditor[1];
		Bts.ui(() -> {
			action.run();
			// The action opens the editor before returning, so it is active here.
			editor[0] = BtsPlugin.getInstance().getActiveEditor();
		});
		assertNotNull(editor[0]);
		return editor[0];
	}

	private static OverviewPart overview(IssueMultiPageEditor editor) {
		// The first nested editor is the overview page.
		return (OverviewPart) editor.findEditors(editor.getEditorInput())[0];
	}

	/** The tab folder holding the overview, comment and history pages. */
	private static Composite pages(IssueMultiPageEditor editor) {
		Control c = overview(editor).attachViewer.getControl();
		// Walks up from the attachment viewer. Requires a CTabFolder ancestor; without one,
		// getParent returns null and the loop fails.
		while (!(c instanceof CTabFolder)) {
			c = c.getParent();
		}
		return (Composite) c;
	}

	/** The texts of the editor in order: title, description, deadline, new comment. */
	private static List<Text> texts(IssueMultiPageEditor editor) {
		return find(pages(editor), Text.class);
	}

	/** Types into the editor as a user does: the category combo, the title, the new comment. */
	static void write(IssueMultiPageEditor editor, String category, String title, String comment) {
		Bts.ui(() -> {
			// The first combo is the category.
			if (category != null) find(pages(editor), Combo.class).get(0).setText(category);
			if (title != null) texts(editor).get(0).setText(title);
			// Index 3 is the new comment, in the order texts() gives.
			if (comment != null) texts(editor).get(3).setText(comment);
		});
	}

	/** What the overview's "Add..." button does with the chosen file. */
	static void attach(IssueMultiPageEditor editor, File file) {
		Bts.ui(() -> {
			OverviewPart page = overview(editor);
			Attachment attachment = new Attachment();
			attachment.setRealPath(file.getPath());
			attachment.setDisplayName(file.getName());
			attachment.setRegisted(false);
			((List) page.attachViewer.getInput()).add(attachment);
			// Updates both the input list and the viewer (-1 appends), as the button does.
			page.attachViewer.insert(attachment, -1);
		});
	}

	private static boolean dirty(IssueMultiPageEditor editor) {
		final boolean[] dirty = new boolean[1];
		Bts.ui(() -> dirty[0] = editor.isDirty());
		return dirty[0];
	}

	private static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first, parent before children, so the order follows the widget tree.
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				found.addAll(find(children[i], type));
			}
		}
		return found;
	}

	/** The next dialog with this title (a progress dialog may come first). */
	static Shell dialog(String title) {
		// Up to 200 tries of about 200 ms each. Dialogs with another title, such as progress
		// dialogs, are skipped and left open.
		for (int i = 0; i < 200; i++) {
			Shell shell = Bts.waitDialog(100);
			final String[] text = new String[1];
			if (shell != null) {
				Bts.ui(() -> text[0] = shell.getText());
				if (title.equals(text[0])) return shell;
			}
			Bts.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	static String shellText(Shell shell) {
		final StringBuffer buf = new StringBuffer();
		Bts.ui(() -> {
			// The reached members are the items of the dialog's List widgets, joined with spaces.
			find(shell, org.eclipse.swt.widgets.List.class).forEach(l -> buf.append(String.join(" ", l.getItems())));
		});
		return buf.toString();
	}

	static void keepMember() {
		keepMember = true;
		// Adds bob back within about 20 ms of his removal, until keepMember is false. As a daemon,
		// it never holds the JVM open.
		Thread t = new Thread(() -> {
			while (keepMember) {
				if (ClientList.getClientInfo(MEMBER) == null) {
					ClientInfo info = new ClientInfo();
					info.setClientAddress(MEMBER);
					info.setClientName("bob");
					// This host's own TCP port, so sends to bob reach this workbench's server.
					info.setPort(BtsPreference.getInstance().getTCPPort());
					ClientList.add(info);
				}
				Bts.sleep(20);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static Issue stored(String title, String type) throws Exception {
		// The first issue with the title wins, then it is read again by fingerprint.
		List list = new ModifyIssueFacade().getByType(type);
		for (int i = 0; list != null && i < list.size(); i++) {
			Issue issue = (Issue) list.get(i);
			if (title.equals(issue.getTitle())) {
				return new ModifyIssueFacade().getByFingerPrint(issue.getFingerPrint(), type);
			}
		}
		return null;
	}

	private static Issue waitStored(String fingerPrint, String type) {
		Issue issue = null;
		// Tries for up to 10 s.
		for (int i = 0; i < 100 && issue == null; i++) {
			issue = new ModifyIssueFacade().getByFingerPrint(fingerPrint, type);
			if (issue == null) Bts.sleep(100);
		}
		return issue;
	}

	/** The issue list view holds it (its content, whatever the filters show). */
	private static boolean listed(Issue issue) {
		final boolean[] listed = new boolean[1];
		Bts.ui(() -> listed[0] = ((List) view.getViewer().getInput()).contains(issue));
		return listed[0];
	}

	/** The send message the sender keeps for an issue of this type. */
	private static String sentMessage(String type) {
		MessagePacket[] all = new MessagePacketFacade().getAllMessage();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < all.length; i++) {
			// Only tester's messages, i.e. those this host sent; all of them are joined.
			if (type.equals(all[i].getIssueType()) && "tester".equals(all[i].getFromUser())) {
				buf.append(all[i].getMessage());
			}
		}
		return buf.toString();
	}

	static File tempFile(String content) throws Exception {
		File file = File.createTempFile("h4test", ".txt");
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	static Issue draft(String title) throws Exception {
		Issue issue = newIssue(title);
		issue.setType("D");
		// Stored through the facade instead of the editor; tell() then puts it in the list as a
		// save would.
		new ModifyIssueFacade().addNewDraftIssue(issue);
		tell(issue);
		return issue;
	}

	/** A released issue as a send stores it, shown in the list. */
	private static Issue release(String title) throws Exception {
		Issue issue = newIssue(title);
		issue.setType("R");
		issue.setVersion(1);
		issue.setCreateUser("tester");
		issue.setCreateDate(System.currentTimeMillis());
		// No comment is sent; the cast picks the overload.
		new SendIssueFacade().addIssue(issue, IssueUtility.createInitialHistory(issue), (CommentHistory) null);
		tell(issue);
		return issue;
	}

	private static Issue newIssue(String title) {
		Issue issue = new Issue();
		IssueUtility.createFingerPrint(issue);
		issue.setCategory("Bug");
		issue.setTitle(title);
		issue.setPriority("High");
		issue.setStatus("1");
		issue.setSecretBug(false);
		issue.setSuspend(false);
		issue.setUpdateDate(System.currentTimeMillis());
		return issue;
	}

	private static void tell(Issue issue) {
		List listeners = BtsPlugin.getInstance().getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			((IBtsListener) listeners.get(i)).addIssue(issue);
		}
	}
}
