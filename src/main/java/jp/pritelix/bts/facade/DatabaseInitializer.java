package jp.pritelix.bts.facade;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.connection.MessageDBConnection;
import jp.pritelix.bts.connection.VoteDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.dao.MessagePacketDAO;
import jp.pritelix.bts.dao.VoteDAO;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

/**
 * Creates the databases of a new project.
 */
public class DatabaseInitializer implements Logging {

	/**
	 * Creates every table of the project in its folder. The project is not the current one yet,
	 * so the folder is taken from the ssid.
	 * @param ssid ssid of the new project
	 */
	public static void Initialize(String ssid) {
		String baseDir = BTSUtility.getBaseDir(ssid);

		IssueDBConnection issueDbcon = new IssueDBConnection(baseDir);
		MessageDBConnection messageDbcon = new MessageDBConnection(baseDir);
		VoteDBConnection voteDbcon = new VoteDBConnection(baseDir);
		try {
			new IssueDAO(issueDbcon).createTable();
			new IssueHistoryDAO(issueDbcon).createTable();
			new CommentHistoryDAO(issueDbcon).createTable();
			new AttachmentDAO(issueDbcon).createTable();
			new MessagePacketDAO(messageDbcon).createTable();
			new VoteDAO(voteDbcon).createTable();

			// Each database commits on its own, so a failing later commit leaves the earlier
			// databases with their tables.
			issueDbcon.commit();
			messageDbcon.commit();
			voteDbcon.commit();
		} catch (Exception e) {
			// The failure is logged and shown but not thrown, so the caller gets no sign that
			// tables are missing.
			issueDbcon.rollback();
			messageDbcon.rollback();
			voteDbcon.rollback();
			String msg = Messages.getString("DatabaseInitializer.0") + ssid; //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		} finally {
			issueDbcon.close();
			messageDbcon.close();
			voteDbcon.close();
		}
	}
}
