/*
 * Looks up issue history through IssueHistoryDAO on a connection that the facade opens when
 * created and releases in close. Failures are logged and reported through BtsPlugin rather than
 * thrown.
 */
package jp.pritelix.bts.facade;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

public class IssueHistoryFacade implements Logging {

	IssueDBConnection dbcon = new IssueDBConnection();

	public IssueHistory[] getByFingerPrint(String fingerprint, String type) {

		try {
			IssueHistoryDAO dao = new IssueHistoryDAO(dbcon);
			return dao.getByFingerPrint(fingerprint, type);
		} catch (Exception e) {
			String msg = Messages.getString("IssueHistoryFacade.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
		// A null result here follows a failure that has already been logged and reported.
		return null;
	}

	public void close() {
		dbcon.close();
		// After this the facade holds no connection, and a second close throws
		// NullPointerException.
		dbcon = null;
	}
}
