package jp.pritelix.bts.facade;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
 * The headers a sync request sends: what this member holds already.
 */
public class SyncHeaderFacade implements Logging {

	/**
	 * @return the IssueSyncHeaders (fingerprint, version, update date) of the released issues;
	 *         an empty list when they cannot be read
	 */
	public List getIssueHeaderList() {
		IssueDBConnection dbcon = new IssueDBConnection();
		try {
			// Only released issues ("R") are offered here; garbage issues go as fingerprints
			// through getGarbageHeaderList.
			return new IssueDAO(dbcon).getIssueSyncHeaders("R"); //$NON-NLS-1$
		} catch (Exception e) {
			String msg = Messages.getString("SyncHeaderFacade.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().errorlog(msg, e);
			// An empty list makes the request say this member holds no released issue.
			return new ArrayList();
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}

	/**
	 * @return the fingerprints of the issues in the garbage box; null when there is none or
	 *         they cannot be read
	 */
	public List getGarbageHeaderList() {
		IssueDBConnection dbcon = new IssueDBConnection();
		try {
			return new IssueDAO(dbcon).getGarbageSyncList();
		} catch (Exception e) {
			String msg = Messages.getString("SyncHeaderFacade.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().errorlog(msg, e);
			// Unlike getIssueHeaderList, a read error gives null, so callers must check for null.
			return null;
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}
}
