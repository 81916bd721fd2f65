package jp.pritelix.bts.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.command.client.Ping;
import jp.pritelix.bts.command.client.SendIssue;
import jp.pritelix.bts.command.client.SendMessage;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueSyncHeader;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.MessageType;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.facade.SyncHeaderFacade;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.network.command.TCPClientCommand;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.CommonUIListener;
import jp.pritelix.bts.ui.action.SyncSelectionRemoteAction;
import jp.pritelix.bts.util.CipherUtility;
import jp.pritelix.bts.util.IOUtility;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP commands (ping, sendIssue, sendMessage, syncIssue) through the real TCPServer of this
 * workbench, and the sync with a member chosen by the user.
 */
public class TcpCommandTest {

	/**
	 * The project opened for the whole class; the ping test checks that requests of other SSIDs
	 * are refused.
	 */
	private static final String SSID = "h2tcp";

	@BeforeClass
	public static void open() {
		// The project is opened once for every test, so issues stored by one test stay visible to
		// the others.
		Bts.openProject(SSID);
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@Test
	public void pingIsAnsweredOnlyForThisProject() throws Exception {
		Ping ping = new Ping(new NetworkConfig(), "127.0.0.1", port());
		ping.execute();
		assertTrue(ping.getErrorMsg(), ping.isSuccessful());

		// The raw request bypasses Ping, so the answer code can be checked for an SSID other than
		// the open project's.
		Request other = new Request();
		other.setCommand("ping");
		other.setSSID("another");
		Raw raw = new Raw();
		assertEquals("error", raw.call(other).getCode());
		assertFalse(raw.isSuccessful());
	}

	@Test
	public void aForeignClassIsRefusedAndADroppedClientDoesNotStopTheServer() throws Exception {
		Request foreign = new Request();
		foreign.setCommand("ping");
		foreign.setSSID(SSID);
		// java.io.File is in none of the packages IOUtility.FILTER allows, so the server is
		// expected to drop the connection without an answer.
		foreign.addParameter("file", new java.io.File("x"));
		try {
			new Raw().call(foreign);
			fail("a request holding a java.io.File was answered");
		} catch (java.io.IOException e) {
			// the server closed the connection without an answer
		}

		// a client that resets its connection in the middle of its request
		Socket dropped = new Socket("127.0.0.1", port());
		dropped.getOutputStream().write(new byte[] { (byte) 0xac, (byte) 0xed, 0, 5, 0x73 });
		// The pause lets the server start reading the incomplete request before the reset.
		Bts.sleep(300);
		// Linger on with a timeout of 0 makes close() reset the connection instead of closing it
		// normally.
		dropped.setSoLinger(true, 0);
		dropped.close();
		Bts.sleep(300);

		// A later ping must still succeed, which shows the server outlived both bad clients.
		Ping ping = new Ping(new NetworkConfig(), "127.0.0.1", port());
		ping.execute();
		assertTrue(ping.getErrorMsg(), ping.isSuccessful());
	}

	@Test
	public void aSentIssueIsStoredByTheReceiver() throws Exception {
		Issue issue = issue("sent issue", 1);
		issue.setIssueHistories(new IssueHistory[] { history(issue, IssueHistory.ISSUE_INITIAL_REGIST) });
		SendIssue send = new SendIssue(new NetworkConfig(), "127.0.0.1", port());
		send.setIssue(issue);
		send.execute();
		assertTrue(send.isSuccessful());

		Issue stored = null;
		// The receiver stores the issue asynchronously, so this polls up to 50 times at 100 ms,
		// about 5 seconds.
		for (int i = 0; i < 50 && stored == null; i++) {
			Bts.sleep(100);
			stored = new ModifyIssueFacade().getByFingerPrint(issue.getFingerPrint(), "R");
		}
		assertNotNull(stored);
		assertEquals("sent issue", stored.getTitle());
	}

	@Test
	public void aSentMessageReachesTheListeners() throws Exception {
		final List arrived = new ArrayList();
		CommonUIListener listener = new CommonUIListener() {
			public void addMessage(MessagePacket messagePacket) {
				arrived.add(messagePacket.getMessage());
			}
		};
		BtsPlugin.getInstance().addListener(listener);
		try {
			MessagePacket message = new MessagePacket();
			message.setMessageType(MessageType.USER_VALUE);
			message.setFromUser("remote");
			message.setSent(System.currentTimeMillis());
			message.setMessage("hello over tcp");
			SendMessage send = new SendMessage(new NetworkConfig(), "127.0.0.1", port());
			send.setMessagePacket(message);
			send.execute();
			assertTrue(send.isSuccessful());
			// Waits up to about 5 seconds for delivery, then requires exactly one message.
			for (int i = 0; i < 50 && arrived.isEmpty(); i++) Bts.sleep(100);
			assertEquals(Arrays.asList(new Object[] { "hello over tcp" }), arrived);
		} finally {
			// Removed in finally so that a failed assertion does not leave the listener for later
			// tests.
			BtsPlugin.getInstance().removeListener(listener);
		}
	}

	@Test
	public void syncReturnsExactlyTheIssuesTheRequesterLacks() throws Exception {
		// the requester holds what is stored so far, and the versions given below
		List issueHeader = new SyncHeaderFacade().getIssueHeaderList();
		List garbageHeader = new ArrayList();
		// same has version 1 on both sides and is not returned. newer is stored as 2 but listed as
		// 1, so it is returned. missing is not listed at all, so it is returned too.
		Issue same = store(issue("same", 1));
		Issue newer = issue("newer", 2);
		newer.setAttachmentList(Bts.attachment(newer, "attached"));
		store(newer);
		new VoteDAOFacade().addVote(vote(newer));
		Issue missing = store(issue("missing", 1));
		// knownGarbage is listed in garbageHeader, so only newGarbage comes back.
		Issue knownGarbage = garbage(store(issue("known garbage", 1)));
		Issue newGarbage = garbage(store(issue("new garbage", 1)));

		Request request = new Request();
		request.setCommand("syncIssue");
		issueHeader.addAll(headers(new Issue[] { same, newer }, new int[] { 1, 1 }));
		garbageHeader.add(knownGarbage.getFingerPrint());
		request.addParameter("issueHeader", issueHeader);
		request.addParameter("garbageHeader", garbageHeader);
		Response response = new Raw().call(request);
		assertEquals("okay", response.getCode());

		Issue[] issues = (Issue[]) response.getParameterObject("syncIssues");
		assertEquals(titles(new Issue[] { newer, missing }), titles(issues));
		// The answer order is not fixed, so titles are compared sorted and the newer issue is
		// picked by its title.
		Issue sent = issues[0].getTitle().equals("newer") ? issues[0] : issues[1];
		assertEquals(1, sent.getIssueHistories().length);
		assertEquals(1, sent.getCommentHistories().length);
		assertEquals(1, sent.getVotes().length);
		// Attachment content travels compressed and is restored with IOUtility.decompress.
		assertEquals("attached", new String(IOUtility.decompress(sent.getAttachments()[0].getAttachmentFile()), "UTF-8"));

		Issue[] garbages = (Issue[]) response.getParameterObject("syncGarbages");
		assertEquals(titles(new Issue[] { newGarbage }), titles(garbages));
		assertEquals(IssueHistory.ISSUE_MOVE_GARBAGE, garbages[0].getIssueHistories()[0].getUpdateAttribute());

		// a requester without garbage gets every garbage issue
		request.addParameter("garbageHeader", null);
		// Without a garbage header, knownGarbage comes back as well.
		garbages = (Issue[]) new Raw().call(request).getParameterObject("syncGarbages");
		assertEquals(titles(new Issue[] { knownGarbage, newGarbage }), titles(garbages));
	}

	@Test
	public void syncWithAChosenMemberBringsItsIssues() throws Exception {
		final Issue remoteIssue = issue("from the member", 1);
		remoteIssue.setIssueHistories(new IssueHistory[] { history(remoteIssue, IssueHistory.ISSUE_INITIAL_REGIST) });
		// The member starts listening before the action runs, so it can hear the join the
		// workbench sends.
		Member member = new Member(remoteIssue);
		member.start();
		try {
			final SyncSelectionRemoteAction action = new SyncSelectionRemoteAction();
			// Run asynchronously so the test thread stays free to find and answer the dialog the
			// action opens.
			Bts.uiAsync(new Runnable() {
				public void run() {
					action.run();
				}
			});
			final Shell[] chooser = new Shell[1];
			// Up to 100 waits of 200 ms; only a shell whose data is a ListDialog counts as the
			// member chooser.
			for (int i = 0; i < 100 && chooser[0] == null; i++) {
				final Shell shell = Bts.waitDialog(200);
				Bts.ui(new Runnable() {
					public void run() {
						// Widgets are only touched on the UI thread, hence Bts.ui.
						if (shell != null && !shell.isDisposed() && shell.getData() instanceof ListDialog) chooser[0] = shell;
					}
				});
			}
			assertNotNull("no member choice", chooser[0]);
			// The member is chosen by the address its answer came from, 127.0.0.2.
			Bts.ui(new Runnable() {
				public void run() {
					((ListDialog) chooser[0].getData()).getTableViewer().setSelection(
							new StructuredSelection(ClientList.getClientInfo("127.0.0.2")));
				}
			});
			Bts.press(chooser[0], "OK");
			// Waits up to 20 seconds for the ping and the sync to finish.
			for (int i = 0; i < 200 && !action.isFinished(); i++) Bts.sleep(100);
			assertTrue(action.isFinished());
			// The member must see exactly a ping and then a sync, in that order.
			assertEquals(Arrays.asList(new Object[] { "ping", "syncIssue" }), member.commands);
			assertNotNull(new ModifyIssueFacade().getByFingerPrint(remoteIssue.getFingerPrint(), "R"));
		} finally {
			member.stopMember();
		}
	}

	/** Another member at 127.0.0.2: answers a join, then a ping and a sync on its TCP port. */
	private static class Member extends Thread {
		private final Issue issue;
		private final List commands = new ArrayList();
		private MulticastSocket group;
		private ServerSocket server;

		Member(Issue issue) throws Exception {
			this.issue = issue;
			NetworkConfig config = new NetworkConfig();
			// Joins the workbench's multicast group to hear its join broadcast.
			group = new MulticastSocket(config.getMulticastPort());
			group.joinGroup(InetAddress.getByName(config.getMulticastAddress()));
			server = new ServerSocket();
			server.bind(new InetSocketAddress("127.0.0.2", 0));
		}

		public void run() {
			try {
				NetworkConfig config = new NetworkConfig();
				while (true) {
					// Datagrams longer than 1024 bytes are cut to this size.
					byte[] buf = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					group.receive(packet);
					Request join = (Request) IOUtility.toObject(packet.getData());
					// Only a join that asks for a callback ends the wait; any other datagram is
					// skipped.
					if ("join".equals(join.getCommand()) && Boolean.TRUE.equals(join.getParameterObject("callback"))) break;
				}
				Request answer = new Request();
				answer.setCommand("join");
				answer.setSSID(SSID);
				// Tells the workbench which TCP port reaches this member.
				answer.addParameter("port", new Integer(server.getLocalPort()));
				answer.addParameter("callback", Boolean.FALSE);
				answer.addParameter("name", "remote");
				byte[] bytes = IOUtility.toByte(answer);
				DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
				socket.send(new DatagramPacket(bytes, bytes.length,
						InetAddress.getByName(config.getMulticastAddress()), config.getMulticastPort()));
				socket.close();

				// Exactly two connections are accepted, the ping and the sync; the same okay
				// response serves both.
				for (int i = 0; i < 2; i++) {
					Socket client = server.accept();
					Request request = (Request) new ObjectInputStream(client.getInputStream()).readObject();
					commands.add(request.getCommand());
					Response response = new Response();
					response.setCode("okay");
					response.addParameter("syncIssues", new Issue[] { issue });
					response.addParameter("syncGarbages", new Issue[0]);
					ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
					out.writeObject(response);
					out.close();
				}
			} catch (Exception e) {
				// closed by stop()
			}
		}

		void stopMember() throws Exception {
			// Closing both sockets makes a blocked receive or accept throw, which ends run.
			group.close();
			server.close();
		}
	}

	/** Sends any request to this workbench's TCP server. */
	private static class Raw extends TCPClientCommand {
		Raw() {
			super(new NetworkConfig(), "127.0.0.1", port());
		}

		Response call(Request request) throws Exception {
			// Lets the tests send any request, including ones a command class would not build.
			return send(request);
		}
	}

	private static int port() {
		return new NetworkConfig().getTCPPort();
	}

	private static Issue issue(String title, int version) {
		// Milliseconds are dropped; for example 1234567 ms becomes 1234000 ms.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		Issue issue = new Issue();
		// nanoTime gives the same title a different fingerprint on each call.
		issue.setFingerPrint(CipherUtility.hash(title + System.nanoTime()));
		issue.setType("R");
		issue.setTitle(title);
		issue.setCategory("Bug");
		issue.setPriority("High");
		issue.setStatus("1");
		issue.setAssigned("tester");
		issue.setSecretBug(false);
		issue.setSuspend(false);
		issue.setVersion(version);
		issue.setCreateUser("tester");
		issue.setCreateDate(now);
		issue.setUpdateDate(now);
		return issue;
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

	/** Stores a released issue with its first history and a comment, as sending it does. */
	private static Issue store(Issue issue) throws Exception {
		CommentHistory comment = new CommentHistory();
		comment.setFingerPrint(issue.getFingerPrint());
		comment.setType("R");
		comment.setDescription("a comment");
		comment.setUpdateUser("tester");
		comment.setUpdateDate(System.currentTimeMillis());
		new SendIssueFacade().addIssue(issue,
				new IssueHistory[] { history(issue, IssueHistory.ISSUE_INITIAL_REGIST) }, comment);
		return issue;
	}

	private static Issue garbage(Issue issue) {
		IssueHistory moved = history(issue, IssueHistory.ISSUE_MOVE_GARBAGE);
		moved.setType("G");
		new SendIssueFacade().garbageByFingerPrint(issue.getFingerPrint(), moved);
		return issue;
	}

	private static Vote vote(Issue issue) {
		Vote vote = new Vote();
		vote.setFingerPrint(issue.getFingerPrint());
		vote.setVoteUser("tester");
		return vote;
	}

	private static List headers(Issue[] issues, int[] versions) {
		List headers = new ArrayList();
		for (int i = 0; i < issues.length; i++) {
			IssueSyncHeader header = new IssueSyncHeader();
			header.setFingerPrint(issues[i].getFingerPrint());
			header.setVersion(versions[i]);
			header.setUpdateDate(issues[i].getUpdateDate());
			headers.add(header);
		}
		return headers;
	}

	private static List titles(Issue[] issues) {
		List titles = new ArrayList();
		for (int i = 0; i < issues.length; i++) titles.add(issues[i].getTitle());
		// Sorted so that comparisons ignore the order of the answer.
		java.util.Collections.sort(titles);
		return titles;
	}
}
