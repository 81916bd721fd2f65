/*
 * Starts a GreenMail SMTP server and points the current project's mail settings at it, then sends
 * a drafted issue and checks the one mail that arrives: its recipient, a subject built from the
 * prefix and the issue title, and a second body part holding the serialized issue. The settings
 * must be in place before the send because they are read from the current project's config, and
 * close switches mail off again while that project is still open.
 */
package jp.pritelix.bts.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * With the project's mail setting on, sending an issue mails it with its issue file (.bts) through
 * the project's SMTP host: GreenMail on 127.0.0.1, at the default SMTP port 25 that BtsMailSender
 * uses.
 */
public class IssueMailTest {

	private static GreenMail smtp;

	@BeforeClass
	public static void open() {
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.start();
		Bts.openProject("h4mail");
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		// With mail check on, sending an issue also mails it; without this line no mail arrives
		// and the wait below fails.
		config.setMailCheck(true);
		config.setSmtp("127.0.0.1");
		config.setSender("tester@localhost");
		config.setRecipient("team@localhost");
		config.setPrefix("[BTS]");
	}

	@AfterClass
	public static void close() {
		// Reset first, while the project that owns the config is still current.
		CurrentProject.getInsance().getProjectConfig().setMailCheck(false);
		Bts.ui(() -> BtsPlugin.getInstance().closeAllIssueEditors());
		Bts.closeProject();
		smtp.stop();
	}

	@Test
	public void sendMailsTheIssueFile() throws Exception {
		Issue draft = IssueActionsTest.draft("to mail");
		IssueActionsTest.send(draft, "mailed comment");

		// Waits up to 15 seconds for at least one mail, since delivery can finish after send
		// returns; the index 0 below relies on this.
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("team@localhost", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject(), mail.getSubject().startsWith("[BTS]") && mail.getSubject().endsWith("to mail"));
		// Part 0 is taken as the mail body and part 1 as the attached issue file.
		Part bts = ((Multipart) mail.getContent()).getBodyPart(1);
		assertTrue(bts.getFileName(), bts.getFileName().endsWith(".bts"));
		// the file is the sent issue, as ImportIssueAction reads it
		Issue mailed = (Issue) new ObjectInputStream(bts.getInputStream()).readObject();
		// The same fingerprint shows the mailed object is this draft, and the type and first
		// comment are those the send set.
		assertEquals(draft.getFingerPrint(), mailed.getFingerPrint());
		assertEquals("R", mailed.getType());
		assertEquals("mailed comment", mailed.getCommentHistories()[0].getDescription());
	}
}
