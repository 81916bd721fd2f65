/*
 * Tests message and vote storage in project h1msg, opened once for the class. Before each test,
 * every stored message is deleted and a recording listener is registered, so each test starts with
 * no messages and its own list of calls; JUnit makes a new instance per test. Messages pass
 * through ReceiveMessageFacade and MessagePacketFacade and are checked both in the database and in
 * the listener's call order. Votes pass through VoteDAOFacade, where cleanInsert replaces the
 * stored votes and addVote adds to them.
 */
package jp.pritelix.bts.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.IOUtility;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages and votes in the message and vote databases of an open project, as the servers and
 * the message view store and list them.
 */
public class MessageAndVoteTest {

	/** The listener calls seen, as "add"/"delete" followed by the message. */
	private final List calls = new ArrayList();

	/**
	 * Only the two message callbacks record anything; the issue and member callbacks are empty.
	 */
	private final IBtsListener listener = new IBtsListener() {
		public void addMessage(MessagePacket m) { calls.add("add"); calls.add(m); }
		public void deleteMessage(MessagePacket m) { calls.add("delete"); calls.add(m); }
		public void addIssue(Issue issue) {}
		public void updateIssue(Issue oldIssue, Issue newIssue) {}
		public void deleteIssue(Issue deleteIssue) {}
		public void joinMember(ClientInfo clientInfo) {}
		public void leaveMember(ClientInfo clientInfo) {}
		public void refresh(List issueList) {}
		public void clear() {}
	};

	@BeforeClass
	public static void open() {
		Bts.openProject("h1msg");
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@Before
	public void listen() {
		MessagePacketFacade facade = new MessagePacketFacade();
		MessagePacket[] all = facade.getAllMessage();
		for (int i = 0; i < all.length; i++) {
			facade.deleteByMessageID(all[i]);
		}
		// The listener is registered after the clean-up, so the deletes above are not recorded.
		BtsPlugin.getInstance().addListener(listener);
	}

	@After
	public void stop() {
		BtsPlugin.getInstance().removeListener(listener);
	}

	@Test
	public void receivedMessageWithAttachmentIsStoredListedAndDeleted() throws Exception {
		MessagePacket sent = new MessagePacket();
		sent.setMessageType("U");
		sent.setFromUser("bob");
		sent.setSent(new Date());
		sent.setMessage("hello");
		sent.setAttachFileName("note.txt");
		// The attachment is compressed with IOUtility, the same form it takes when received.
		sent.setAttachFile(IOUtility.compress("attached".getBytes("UTF-8")));

		new ReceiveMessageFacade().addMessage(sent);
		// Receiving the message notifies the listener with "add" first.
		assertEquals("add", calls.get(0));

		MessageStore store = new MessageStore();
		MessagePacket stored = store.only();
		assertEquals("bob", stored.getFromUser());
		assertEquals("hello", stored.getMessage());
		// A newly stored message is not yet opened.
		assertFalse(stored.isOpened());
		File out = File.createTempFile("h1-", ".txt");
		new AttachmentUtility().writeLocalFromWorkspace(stored, out.getPath());
		assertEquals("attached", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// getFromUser lists bob as the only sender.
		assertEquals("bob", new MessagePacketFacade().getFromUser()[0]);

		new MessagePacketFacade().setOpened(stored);
		assertTrue(store.only().isOpened());

		new MessagePacketFacade().deleteByMessageID(stored);
		assertEquals(0, new MessagePacketFacade().getAllMessage().length);
		// Deleting the message also removes its attachment file, which lives at the base folder
		// plus the message's realpath.
		assertFalse(new File(CurrentProject.getInsance().getBaseDir() + stored.getRealpath()).exists());
		assertEquals("delete", calls.get(2));
		// Calls 0 and 1 are the add pair, and 2 and 3 the delete pair, which carries the very
		// object passed to delete.
		assertSame(stored, calls.get(3));
	}

	@Test
	public void addedMessageCarriesItsIdAndNotifiesOnlyWhenAsked() {
		MessagePacket message = new MessagePacket();
		message.setMessageType("I");
		message.setFromUser("tester");
		message.setSent(System.currentTimeMillis());
		message.setMessage("notice");
		MessagePacketFacade facade = new MessagePacketFacade();
		facade.addMessage(message);
		// The listener gets the same object that was added, not a copy read back.
		assertSame(message, calls.get(1));

		// The message just added, not read back, can be deleted.
		facade.deleteByMessageID(message);
		assertEquals(0, facade.getAllMessage().length);

		MessagePacket report = new MessagePacket();
		report.setMessageType("S");
		report.setSent(System.currentTimeMillis());
		// With false, the message is stored but no listener is called.
		facade.addMessage(report, false);
		assertEquals(1, facade.getAllMessage().length);
		// Four calls: the add and delete pairs for the first message, and none for the report.
		assertEquals(4, calls.size());
	}

	@Test
	public void receivedVotesReplaceTheStoredOnesAndVotesAdd() throws Exception {
		VoteDAOFacade facade = new VoteDAOFacade();
		facade.cleanInsert(new Vote[] { vote("fpv", "bob", 2), vote("fpv", "carol", 1) });
		// The two votes sum to 2 plus 1, which is 3.
		assertEquals(3, facade.getSum("fpv"));
		assertEquals(2, facade.get("fpv").length);

		facade.cleanInsert(new Vote[] { vote("fpv", "bob", 1) });
		// The second cleanInsert replaces both votes, leaving only bob's 1.
		assertEquals(1, facade.getSum("fpv"));
		// A null array leaves bob's vote in place, as the next sum shows.
		facade.cleanInsert(null);

		facade.addVote(vote("fpv", "carol", 1));
		facade.addVote(vote("fpv", "carol", 1));
		// bob 1 plus carol 1 plus carol 1 gives 3, yet there are only 2 rows, so a second vote
		// from the same user adds to that user's row.
		assertEquals(3, facade.getSum("fpv"));
		assertEquals(2, facade.get("fpv").length);
		// A fingerprint with no votes sums to 0.
		assertEquals(0, facade.getSum("none"));
	}

	private static Vote vote(String fingerPrint, String user, int count) {
		Vote vote = new Vote();
		vote.setFingerPrint(fingerPrint);
		vote.setVoteUser(user);
		vote.setVoteCnt(count);
		return vote;
	}

	/** Reads the messages back from the database. */
	private static class MessageStore {
		MessagePacket only() {
			MessagePacket[] all = new MessagePacketFacade().getAllMessage();
			// Fails unless exactly one message is stored.
			assertEquals(1, all.length);
			return all[0];
		}
	}
}
