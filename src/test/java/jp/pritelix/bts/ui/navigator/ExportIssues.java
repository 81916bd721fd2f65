package jp.pritelix.bts.ui.navigator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueAttribute;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.util.BTSUtility;

/**
 * Issues of the current project for the chart and export tests, stored as a sent issue is
 * (SendIssueFacade.addIssue) with its registration history and, when closed, the status change.
 */
public class ExportIssues {

	/**
	 * Keeps fingerprints unique when two issues are added in the same millisecond.
	 */
	private static int count = 0;

	/**
	 * @param created yyyy/MM/dd HH:mm, the creation and registration time
	 * @param closed yyyy/MM/dd HH:mm of the change to closed, or null
	 * @param deadline yyyy/MM/dd HH:mm or null
	 */
	public static Issue add(String title, String category, String status, String assigned, String created,
			String closed, String deadline) {
		Issue issue = new Issue();
		// For example "h6-3-" followed by the current milliseconds.
		issue.setFingerPrint("h6-" + (++count) + "-" + System.currentTimeMillis());
		issue.setType("R");
		issue.setVersion(1);
		issue.setTitle(title);
		issue.setCategory(category);
		issue.setDescription("About " + title);
		issue.setPriority("High");
		issue.setStatus(status);
		issue.setAssigned(assigned);
		// Null stays null, because only a given deadline is parsed.
		issue.setDeadline(deadline == null ? null : date(deadline));
		issue.setSecretBug(false);
		issue.setSuspend(false);
		issue.setCreateUser("tester");
		issue.setCreateDate(date(created));
		// The update time is the closing time when closed, otherwise the creation time.
		issue.setUpdateDate(date(closed != null ? closed : created));
		// With an empty list, the details export shows its IssueDetailsExport.0 text as the
		// attachment.
		issue.setAttachmentList(new ArrayList());
		ArrayList histories = new ArrayList();
		// The registration history comes first and the change to closed follows it.
		histories.add(history(issue, IssueHistory.ISSUE_INITIAL_REGIST, null, created));
		if (closed != null) {
			histories.add(history(issue, IssueAttribute.STATUS_VALUE, IssueStatus.CLOSED.getDescription(), closed));
		}
		try {
			new SendIssueFacade().addIssue(issue,
					(IssueHistory[]) histories.toArray(new IssueHistory[0]), null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return issue;
	}

	public static IssueHistory history(Issue issue, String attribute, String after, String when) {
		IssueHistory h = new IssueHistory();
		h.setFingerPrint(issue.getFingerPrint());
		h.setType(issue.getType());
		h.setUpdateAttribute(attribute);
		// A status change is always recorded from OPENED, whatever status was given. Registration
		// has null before and after.
		h.setUpdateBefore(after == null ? null : IssueStatus.OPENED.getDescription());
		h.setUpdateAfter(after);
		h.setUpdateUser("tester");
		h.setUpdateDate(date(when));
		return h;
	}

	public static Date date(String s) {
		return BTSUtility.createDate(s, "yyyy/MM/dd HH:mm");
	}

	public static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of an HTML page without its tags, blanks folded to one space. */
	public static String text(File f) {
		// Tags become spaces, then blank runs fold: "<td>Title</td><td>Crash</td>" becomes " Title
		// Crash ".
		return read(f).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}

	public static File tempDir(String name) {
		try {
			// A new, separate directory on every call.
			return Files.createTempDirectory(name).toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
