/*
 * Tests the issue facades against project h1issue, which is opened once for the class and closed
 * after it, so all tests share one issue database. Each test keeps its rows apart with a random
 * fingerprint. Helpers build an issue with fixed field values and one attachment, plus an optional
 * history and comment. Issues are stored through SendIssueFacade and read back through
 * ModifyIssueFacade by fingerprint and type, where "R" is a released issue and "G" one in the
 * garbage box. The tests cover a full round trip, rollback of a failed store, stores without
 * histories, concurrent ID assignment, moves to the garbage box made locally and on receipt, and
 * sync headers.
 */
package jp.pritelix.bts.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueSyncHeader;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsException;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.CipherUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issues stored in the issue database of an open project, through the facades the actions use.
 */
public class IssuePersistenceTest {

	@BeforeClass
	public static void open() {
		Bts.openProject("h1issue");
	}

	@AfterClass
	public static void close() {
		// The answer is cleared before the project closes, so no answer set by a test outlives the
		// class.
		Bts.stopAnswer();
		Bts.closeProject();
	}

	@Test
	public void issueWithCommentHistoryAndAttachmentIsStoredAndReadBack() throws Exception {
		Issue issue = issue("stored", "attached text");
		SendIssueFacade send = new SendIssueFacade();
		// The facade keeps the histories and comment it was given, which the next two lines read
		// back.
		send.addIssue(issue, new IssueHistory[] { history(issue, IssueHistory.ISSUE_INITIAL_REGIST) }, comment(issue, "first comment"));
		assertEquals(1, send.getAllHistory().length);
		assertEquals("first comment", send.getAllComment()[0].getDescription());

		Issue read = new ModifyIssueFacade().getByFingerPrint(issue.getFingerPrint(), "R");
		assertEquals("stored", read.getTitle());
		// The ID is assigned by the store, not by the helpers, which never set one.
		assertTrue(read.getIssueID() > 0);
		assertEquals(1, read.getCommentHistories().length);
		// "tester" comes from the comment helper, so this shows the comment's fields survived the
		// round trip, not just its count.
		assertEquals("tester", read.getCommentHistories()[0].getUpdateUser());
		assertEquals(IssueHistory.ISSUE_INITIAL_REGIST, read.getIssueHistories()[0].getUpdateAttribute());
		Attachment[] attachments = read.getAttachments();
		assertEquals(1, attachments.length);
		assertEquals("note.txt", attachments[0].getDisplayName());
		// The attachment is copied out of the workspace to a temporary file and compared as UTF-8
		// text, which proves its content was stored and not only its name.
		File out = File.createTempFile("h1-", ".txt");
		new AttachmentUtility().writeLocalFromWorkspace(attachments[0], out.getPath());
		assertEquals("attached text", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

		IssueHistoryFacade histories = new IssueHistoryFacade();
		assertEquals(1, histories.getByFingerPrint(issue.getFingerPrint(), "R").length);
		// The history facade is closed once its single read is done.
		histories.close();
	}

	@Test
	public void failedStoreIsRolledBackWhole() throws Exception {
		final Issue issue = issue("rolled back", "lost text");
		// A lambda can capture only effectively final locals, so this one-element array carries
		// the exception out of the UI call.
		final Throwable[] thrown = new Throwable[1];
		Bts.answer(true);
		// A null history entry: the issue, attachment and comment are written, then the history fails.
		Bts.ui(() -> {
			try {
				// The call runs on the UI thread through Bts.ui, with Bts.answer(true) set around
				// it.
				new SendIssueFacade().addIssue(issue, new IssueHistory[] { null }, comment(issue, "lost comment"));
			} catch (BtsException e) {
				thrown[0] = e;
			}
		});
		Bts.stopAnswer();
		// The store must end in a BtsException rather than return normally.
		assertNotNull(thrown[0]);

		// Rows written before the failing history are gone too, so the rollback covers the whole
		// store and not just the failing step.
		assertNull(new ModifyIssueFacade().getByFingerPrint(issue.getFingerPrint(), "R"));
		IssueDBConnection dbcon = new IssueDBConnection();
		try {
			assertEquals(0, new CommentHistoryDAO(dbcon).getByFingerPrint(issue.getFingerPrint(), "R").length);
			assertEquals(0, new AttachmentDAO(dbcon).getByFingerPrint(issue.getFingerPrint(), "R").size());
		} finally {
			dbcon.close();
		}
	}

	@Test
	public void issueWithoutNewHistoriesIsStored() throws Exception {
		final Issue none = issue("no histories", "none");
		final Issue empty = issue("empty histories", "empty");
		final Throwable[] thrown = new Throwable[1];
		Bts.answer(true);
		Bts.ui(() -> {
			try {
				// Null histories and a null comment, then an empty history array, must each store
				// the issue without throwing, leaving thrown[0] null.
				new SendIssueFacade().addIssue(none, null, null);
				new SendIssueFacade().addIssue(empty, new IssueHistory[0], null);
			} catch (BtsException e) {
				thrown[0] = e;
			}
		});
		Bts.stopAnswer();
		assertNull(thrown[0]);

		ModifyIssueFacade facade = new ModifyIssueFacade();
		assertEquals("no histories", facade.getByFingerPrint(none.getFingerPrint(), "R").getTitle());
		assertEquals("empty histories", facade.getByFingerPrint(empty.getFingerPrint(), "R").getTitle());
	}

	@Test
	public void issuesAddedAtOnceGetDistinctIDs() throws Exception {
		// Synchronized lists, because four threads append at the same time.
		final List ids = Collections.synchronizedList(new ArrayList());
		final List errors = Collections.synchronizedList(new ArrayList());
		// Held open, so the database is not shut down and opened again between the adds.
		IssueDBConnection held = new IssueDBConnection();
		// Four threads of ten adds each give 40 issues.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 10; i++) {
					try {
						Issue issue = new Issue();
						// Thread names differ, so name plus loop index gives each of the 40 issues
						// its own fingerprint.
						issue.setFingerPrint(CipherUtility.hash(Thread.currentThread().getName() + i));
						fill(issue);
						new SendIssueFacade().addIssue(issue, new IssueHistory[] { history(issue, IssueHistory.ISSUE_INITIAL_REGIST) }, null);
						// The ID is read off the Issue that was passed in, after addIssue returns.
						ids.add(Integer.valueOf(issue.getIssueID()));
					} catch (Throwable e) {
						errors.add(e);
					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
		}
		// The held connection is closed only after every thread has joined.
		held.close();
		assertEquals(errors.toString(), 0, errors.size());
		// A duplicate or lost ID shrinks the set: 40 adds with one duplicate give a size of 39.
		assertEquals(ids.toString(), 40, new HashSet(ids).size());
	}

	@Test
	public void issueMovesToGarbageBox() throws Exception {
		Issue issue = store("garbage");
		// The move history is of type G, built by garbageHistory.
		new SendIssueFacade().garbageByFingerPrint(issue.getFingerPrint(), garbageHistory(issue));

		ModifyIssueFacade facade = new ModifyIssueFacade();
		assertNull(facade.getByFingerPrint(issue.getFingerPrint(), "R"));
		Issue garbage = facade.getByFingerPrint(issue.getFingerPrint(), "G");
		assertEquals(1, garbage.getAttachments().length);
		assertEquals(1, garbage.getCommentHistories().length);
		// The attachment and comment move along with the issue, and the histories are the stored
		// initial one plus the move.
		assertEquals(2, garbage.getIssueHistories().length);
		IssueDBConnection dbcon = new IssueDBConnection();
		try {
			// The move is also recorded as a history that getMovedGarbageHistory finds by
			// fingerprint.
			assertNotNull(new IssueHistoryDAO(dbcon).getMovedGarbageHistory(issue.getFingerPrint()));
		} finally {
			dbcon.close();
		}
	}

	@Test
	public void receivedGarbageMoveIsAppliedOnceAndRecorded() throws Exception {
		Issue issue = store("received garbage");
		ReceiveGarbageIssueFacade receive = new ReceiveGarbageIssueFacade();
		// received(issue) is a G copy whose only history is the move.
		receive.changeGarbageIssue(received(issue));
		// Recorded as a message from bob, which message() finds by fingerprint below.
		receive.saveReceiveMessage("bob", "127.0.0.2");

		ModifyIssueFacade facade = new ModifyIssueFacade();
		assertNull(facade.getByFingerPrint(issue.getFingerPrint(), "R"));
		// Two histories: the stored initial registration plus the received move.
		assertEquals(2, facade.getByFingerPrint(issue.getFingerPrint(), "G").getIssueHistories().length);
		MessagePacket notice = message(issue.getFingerPrint());
		assertEquals("G", notice.getIssueType());
		assertEquals("bob", notice.getFromUser());

		// Released again and moved again: the older garbage copy is replaced, not doubled.
		Issue again = issue("received garbage", "again", issue.getFingerPrint());
		// The same fingerprint is stored again as released, with no comment this time.
		new SendIssueFacade().addIssue(again, new IssueHistory[] { history(again, IssueHistory.ISSUE_INITIAL_REGIST) }, null);
		new ReceiveGarbageIssueFacade().changeGarbageIssue(received(again));
		Issue garbage = facade.getByFingerPrint(issue.getFingerPrint(), "G");
		assertEquals(2, garbage.getIssueHistories().length);
		// The first garbage copy had one comment; zero here shows it was replaced by the new one,
		// not merged with it.
		assertEquals(0, garbage.getCommentHistories().length);

		// Nothing released here: nothing moves.
		Issue unknown = issue("unknown", "x");
		// This fingerprint was never stored, so the received move has nothing to act on.
		new ReceiveGarbageIssueFacade().changeGarbageIssue(received(unknown));
		assertNull(facade.getByFingerPrint(unknown.getFingerPrint(), "G"));
	}

	@Test
	public void syncHeadersAreBuiltFromStoredIssues() throws Exception {
		Issue kept = store("kept");
		Issue thrown = store("thrown");
		new SendIssueFacade().garbageByFingerPrint(thrown.getFingerPrint(), garbageHistory(thrown));

		SyncHeaderFacade facade = new SyncHeaderFacade();
		List released = new ArrayList();
		// The list is raw and holds IssueSyncHeader objects; the loop collects every released
		// fingerprint and checks the header built for kept.
		List headers = facade.getIssueHeaderList();
		for (int i = 0; i < headers.size(); i++) {
			IssueSyncHeader header = (IssueSyncHeader) headers.get(i);
			released.add(header.getFingerPrint());
			if (header.getFingerPrint().equals(kept.getFingerPrint())) {
				assertEquals(1, header.getVersion());
				// The dates match exactly because fill cuts them to whole seconds.
				assertEquals(kept.getUpdateDate(), header.getUpdateDate());
			}
		}
		assertTrue(released.contains(kept.getFingerPrint()));
		assertFalse(released.contains(thrown.getFingerPrint()));
		// Garbage headers are compared as fingerprint strings.
		assertTrue(facade.getGarbageHeaderList().contains(thrown.getFingerPrint()));
	}

	// ----- helpers

	private static Issue store(String title) throws Exception {
		Issue issue = issue(title, title + " text");
		new SendIssueFacade().addIssue(issue, new IssueHistory[] { history(issue, IssueHistory.ISSUE_INITIAL_REGIST) }, comment(issue, title + " comment"));
		return issue;
	}

	private static Issue issue(String title, String attached) throws Exception {
		// nanoTime in the hashed text keeps repeated titles apart, such as "received garbage",
		// which is used twice.
		return issue(title, attached, CipherUtility.hash(title + System.nanoTime()));
	}

	/** A new released issue with one local attachment, as the editor fills it. */
	private static Issue issue(String title, String attached, String fingerPrint) throws Exception {
		Issue issue = new Issue();
		issue.setFingerPrint(fingerPrint);
		fill(issue);
		issue.setTitle(title);
		issue.setAttachmentList(Bts.attachment(issue, attached));
		return issue;
	}

	private static void fill(Issue issue) {
		// Cut to whole seconds, so 12345 ms becomes 12000 ms and a date that comes back without
		// milliseconds still compares equal.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		issue.setType("R");
		issue.setCategory("Bug");
		issue.setPriority("High");
		issue.setStatus("1");
		issue.setAssigned("tester");
		issue.setSecretBug(false);
		issue.setSuspend(false);
		// Version 1 is what the sync header test expects to read back.
		issue.setVersion(1);
		issue.setCreateUser("tester");
		issue.setCreateDate(now);
		issue.setUpdateDate(now);
	}

	private static IssueHistory history(Issue issue, String attribute) {
		IssueHistory history = new IssueHistory();
		history.setFingerPrint(issue.getFingerPrint());
		history.setType(issue.getType());
		history.setUpdateAttribute(attribute);
		history.setUpdateUser("tester");
		history.setUpdateDate(new Date());
		return history;
	}

	private static IssueHistory garbageHistory(Issue issue) {
		IssueHistory history = history(issue, IssueHistory.ISSUE_MOVE_GARBAGE);
		// The history is given type G, unlike the default taken from the R issue.
		history.setType("G");
		return history;
	}

	private static CommentHistory comment(Issue issue, String text) {
		CommentHistory comment = new CommentHistory();
		comment.setFingerPrint(issue.getFingerPrint());
		// Comments are always attached to the released form of the issue.
		comment.setType("R");
		comment.setDescription(text);
		comment.setUpdateUser("tester");
		comment.setUpdateDate(System.currentTimeMillis());
		return comment;
	}

	/** The garbage issue another member sends: type G, its move history first. */
	private static Issue received(Issue issue) {
		Issue received = new Issue();
		received.setFingerPrint(issue.getFingerPrint());
		fill(received);
		received.setTitle(issue.getTitle());
		received.setType("G");
		// The move history is the only one, so after the move the garbage copy holds the local
		// initial history plus this one.
		received.setIssueHistories(new IssueHistory[] { garbageHistory(issue) });
		return received;
	}

	private static MessagePacket message(String fingerPrint) {
		MessagePacket[] all = new MessagePacketFacade().getAllMessage();
		for (int i = 0; i < all.length; i++) {
			// The first message with this fingerprint is returned.
			if (fingerPrint.equals(all[i].getFingerPrint())) return all[i];
		}
		// Fails the test when no message has the fingerprint.
		throw new AssertionError("no message for " + fingerPrint);
	}
}
