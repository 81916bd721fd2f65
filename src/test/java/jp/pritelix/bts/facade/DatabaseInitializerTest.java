/*
 * Checks that making a project while another is open writes three database scripts straight into
 * the new project's base folder, with no subfolders, and creates every table empty. It also checks
 * that the open project stays current, and that DeleteProjectAction then removes the whole folder.
 * The delete runs on the UI thread, with Bts.answer(true) set just around it.
 */
package jp.pritelix.bts.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.connection.MessageDBConnection;
import jp.pritelix.bts.connection.VoteDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.dao.MessagePacketDAO;
import jp.pritelix.bts.dao.VoteDAO;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.action.DeleteProjectAction;
import jp.pritelix.bts.util.BTSUtility;

import org.junit.Test;

/**
 * The databases of a new project, made while another project is open, and their removal.
 */
public class DatabaseInitializerTest {

	@Test
	public void newProjectGetsItsDatabasesAndCanBeDeleted() throws Exception {
		// The project opened here stays current through the test, and the outer finally closes it
		// even when an assertion fails.
		Bts.openProject("h1current");
		try {
			Bts.newProject("h1new");
			String dir = BTSUtility.getBaseDir("h1new");
			// listFiles returns null when the folder does not exist, so a missing folder fails the
			// loop below with an exception rather than an assertion.
			File[] files = new File(dir).listFiles();
			for (int i = 0; i < files.length; i++) {
				// The file name is the assertion message, so a failure names the subfolder that
				// was found.
				assertFalse(files[i].getName(), files[i].isDirectory());
			}
			assertTrue(new File(dir, "issue.script").exists());
			assertTrue(new File(dir, "message.script").exists());
			assertTrue(new File(dir, "vote.script").exists());

			// Every table is there, empty, in the new project's folder.
			IssueDBConnection issue = new IssueDBConnection(dir);
			// Each connection is given the new project's folder explicitly, because the current
			// project is still h1current.
			MessageDBConnection message = new MessageDBConnection(dir);
			VoteDBConnection vote = new VoteDBConnection(dir);
			try {
				// The keys "R" and "x" match no row, so each query must run without an exception
				// and return nothing.
				assertEquals(0, new IssueDAO(issue).getIssueSyncHeaders("R").size());
				assertEquals(0, new IssueHistoryDAO(issue).getByFingerPrint("x", "R").length);
				assertEquals(0, new CommentHistoryDAO(issue).getByFingerPrint("x", "R").length);
				assertEquals(0, new AttachmentDAO(issue).getByFingerPrint("x", "R").size());
				assertEquals(0, new MessagePacketDAO(message).getAllMessage().length);
				assertEquals(0, new VoteDAO(vote).getSum("x"));
			} finally {
				// Closing all three in finally leaves no connection open on the folder when the
				// delete action removes it.
				issue.close();
				message.close();
				vote.close();
			}
			// Making h1new did not switch the current project.
			assertEquals("h1current", CurrentProject.getInsance().getSSID());

			final DeleteProjectAction delete = new DeleteProjectAction();
			delete.setSSID("h1new");
			// The answer is set just before the action runs and cleared just after, so it covers
			// only what the delete asks.
			Bts.answer(true);
			Bts.ui(() -> delete.run());
			Bts.stopAnswer();
			// The folder itself is gone, not only its files.
			assertFalse(new File(dir).exists());
		} finally {
			Bts.closeProject();
		}
	}
}
