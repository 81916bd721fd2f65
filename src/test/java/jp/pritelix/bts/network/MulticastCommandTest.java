package jp.pritelix.bts.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.BtsTreeNode;
import jp.pritelix.bts.ui.navigator.ProjectNode;
import jp.pritelix.bts.util.IOUtility;

import org.junit.After;
import org.junit.Test;

/**
 * The multicast commands (join, leave, voteAdd) through the real MulticastServer. Another member
 * is a socket bound to another loopback address, since the server drops its own host's packets.
 */
public class MulticastCommandTest {

	private static final String SSID = "h2multicast";

	/**
	 * Made by listen() and closed after each test; null in tests that never listen.
	 */
	private MulticastSocket listener;

	@After
	public void tearDown() {
		if (listener != null) listener.close();
	}

	@Test
	public void openingAProjectJoinsAndClosingItLeaves() throws Exception {
		// Listening starts before the project opens, so the join sent on opening is caught.
		listen();
		Bts.openProject(SSID);
		Request join = receive("join");
		assertEquals(SSID, join.getSSID());
		assertEquals("tester", join.getParameterString("name"));
		// callback true asks the other members to answer.
		assertEquals(Boolean.TRUE, join.getParameterObject("callback"));
		// The join advertises the configured TCP port.
		assertEquals(new Integer(new NetworkConfig().getTCPPort()), join.getParameterObject("port"));

		Bts.closeProject();
		assertEquals(SSID, receive("leave").getSSID());
	}

	@Test
	public void aMemberJoinsIsAnsweredAndLeaves() throws Exception {
		Bts.openProject(SSID);
		// Listening starts after opening, so the first join received is the answer to the remote
		// member, not the opening join.
		listen();
		send("127.0.0.2", join(SSID, "remote", 5555, true));
		ClientInfo info = waitMember("127.0.0.2");
		assertEquals("remote", info.getClientName());
		assertEquals(new Integer(5555), info.getPort());
		assertNotNull(memberNode("127.0.0.2"));
		// the newcomer is told about this member, without asking for another answer
		Request answer = receive("join");
		assertEquals("tester", answer.getParameterString("name"));
		// The answer asks for no further answer, so two members do not keep answering each other.
		assertEquals(Boolean.FALSE, answer.getParameterObject("callback"));

		send("127.0.0.2", request("leave", SSID));
		// Up to 50 checks 100 ms apart, about 5 seconds, for the member to be removed.
		for (int i = 0; i < 50 && ClientList.getClientInfo("127.0.0.2") != null; i++) Bts.sleep(100);
		assertNull(ClientList.getClientInfo("127.0.0.2"));
		assertNull(memberNode("127.0.0.2"));
	}

	@Test
	public void requestsOfOtherProjectsOfThisHostAndOfForeignClassesAreDropped() throws Exception {
		Bts.openProject(SSID);
		// Each of the first three requests breaks a rule: another project, this host's own
		// address, and a parameter class outside the BTS data.
		send("127.0.0.3", join("another", "stranger", 5555, false));
		send("127.0.0.1", join(SSID, "intruder", 5555, false));
		// a request that holds a class outside the data of BTS is not read
		Request foreign = join(SSID, "foreign", 5555, false);
		foreign.addParameter("file", new java.io.File("x"));
		send("127.0.0.2", foreign);
		// A valid join is sent last, so once it is listed and another half second has passed, the
		// earlier packets have had time to be handled.
		send("127.0.0.4", join(SSID, "remote", 5555, false));
		waitMember("127.0.0.4");
		Bts.sleep(500);
		assertNull(ClientList.getClientInfo("127.0.0.3"));
		assertFalse("intruder".equals(ClientList.getClientName("127.0.0.1")));
		assertNull(ClientList.getClientInfo("127.0.0.2"));
	}

	@Test
	public void aVoteOfAMemberIsCounted() throws Exception {
		Bts.openProject(SSID);
		Vote vote = new Vote();
		// A 40-character fingerprint.
		vote.setFingerPrint("0123456789012345678901234567890123456789");
		vote.setVoteUser("remote");
		Request request = request("voteAdd", SSID);
		request.addParameter("vote", vote);
		send("127.0.0.2", request);
		waitSum(vote.getFingerPrint(), 1);
		send("127.0.0.2", request);
		// Sending the same request twice raises the sum from 1 to 2.
		waitSum(vote.getFingerPrint(), 2);
	}

	private static Request request(String command, String ssid) {
		Request request = new Request();
		request.setCommand(command);
		request.setSSID(ssid);
		return request;
	}

	private static Request join(String ssid, String name, int port, boolean callback) {
		Request request = request("join", ssid);
		request.addParameter("port", new Integer(port));
		request.addParameter("callback", Boolean.valueOf(callback));
		request.addParameter("name", name);
		return request;
	}

	/** Sends the request to the group from the given loopback address. */
	private static void send(String from, Request request) throws Exception {
		NetworkConfig config = new NetworkConfig();
		// Binding to the given loopback address makes it the packet's source address; port 0 takes
		// any free port.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0));
		// The request is serialized with IOUtility.toByte, and receive() reads replies back with
		// IOUtility.toObject.
		byte[] bytes = IOUtility.toByte(request);
		socket.send(new DatagramPacket(bytes, bytes.length,
				InetAddress.getByName(config.getMulticastAddress()), config.getMulticastPort()));
		socket.close();
	}

	private void listen() throws Exception {
		NetworkConfig config = new NetworkConfig();
		listener = new MulticastSocket(config.getMulticastPort());
		listener.joinGroup(InetAddress.getByName(config.getMulticastAddress()));
		// Each receive blocks for at most 10 seconds.
		listener.setSoTimeout(10000);
	}

	/** The next request of this command that this workbench sent to the group. */
	private Request receive(String command) throws Exception {
		// A 10-second deadline over all packets, since packets of other commands keep resetting
		// the socket's own timeout.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				listener.receive(packet);
			} catch (SocketTimeoutException e) {
				// A silent socket ends the wait, and the test fails below.
				break;
			}
			Request request = (Request) IOUtility.toObject(packet.getData());
			// not one of the other members this test plays
			if (command.equals(request.getCommand())
					&& !packet.getAddress().getHostAddress().matches("127\\.0\\.0\\.[234]")) {
				return request;
			}
		}
		throw new AssertionError("no " + command + " received");
	}

	private static ClientInfo waitMember(String address) {
		// Up to 50 checks 100 ms apart, about 5 seconds, for the member to appear.
		for (int i = 0; i < 50 && ClientList.getClientInfo(address) == null; i++) Bts.sleep(100);
		ClientInfo info = ClientList.getClientInfo(address);
		assertNotNull("member " + address + " not listed", info);
		return info;
	}

	private static void waitSum(String fingerPrint, int sum) throws Exception {
		// -1 is never a wanted sum, so the loop always queries at least once.
		int got = -1;
		for (int i = 0; i < 50 && got != sum; i++) {
			Bts.sleep(100);
			got = new VoteDAOFacade().getSum(fingerPrint);
		}
		assertEquals(sum, got);
	}

	/** The member's node in the navigator tree, or null. */
	private static BtsTreeNode memberNode(final String address) {
		final BtsTreeNode[] node = new BtsTreeNode[1];
		// Bts.ui runs the tree lookup on the UI thread, and the array carries the node back out.
		Bts.ui(new Runnable() {
			public void run() {
				BtsTreeNode root = (BtsTreeNode) BtsPlugin.getInstance().getNavigatorView().getViewer().getInput();
				ProjectNode project = (ProjectNode) root.getChild(SSID);
				// The member node is looked up by address under the project's member list.
				node[0] = project.getMemberListNode().getChild(address);
			}
		});
		return node[0];
	}
}
