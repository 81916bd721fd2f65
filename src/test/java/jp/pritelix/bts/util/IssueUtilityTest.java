/*
 * Tests the static helpers of IssueUtility on issues built in memory, inside project "h4util",
 * which is opened once for the class and closed after it. The helpers covered are history
 * creation, the attachment delete list, the combo choices and fingerprints. The tests also cover
 * Issue equality and whether CurrentProject replaces a ProjectConfig given to it. The issue helper
 * fills every attribute from its arguments, so each test varies only what it needs.
 */
package jp.pritelix.bts.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueAttribute;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.ui.navigator.ProjectConfigManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the editor and the send path rest on: the history entries of a change, the
 * attachments to delete, the combo choices and the fingerprint of a new issue.
 */
public class IssueUtilityTest {

	@BeforeClass
	public static void open() {
		// user "tester", categories "Bug,Request", priorities "High,Low", assignee "tester"
		Bts.openProject("h4util");
	}

	@AfterClass
	public static void close() {
		Bts.closeProject();
	}

	@Test
	public void oneHistoryPerChangedAttributeWithBeforeAndAfter() {
		Issue oldIssue = issue("fp1", "Bug", "t1", "d1", "High", IssueStatus.OPENED_VALUE, "", null, false, false, "a.txt");
		Issue newIssue = issue("fp1", "Request", "t2", "d2", "Low", IssueStatus.CLOSED_VALUE, "bob", new Date(0), true, true, "b.txt");
		newIssue.setUpdateDate(123456L);
		CommentHistory comment = new CommentHistory();
		comment.setDescription("a comment");

		// Every attribute differs and a comment is given, so one entry comes back per
		// IssueAttribute, in getEnums order.
		IssueHistory[] h = IssueUtility.createIssueHistory(oldIssue, newIssue, comment);

		IssueAttribute[] all = IssueAttribute.getEnums();
		assertEquals(all.length, h.length);
		for (int i = 0; i < all.length; i++) {
			assertEquals(all[i].getValue(), h[i].getUpdateAttribute());
			assertEquals("fp1", h[i].getFingerPrint());
			assertEquals("R", h[i].getType());
			assertEquals("tester", h[i].getUpdateUser());
			// Each entry takes the fingerprint, the user and the update date from the new issue,
			// with type "R".
			assertEquals(123456L, h[i].getUpdateDate().getTime());
		}
		assertEquals("t1", h[1].getUpdateBefore());
		assertEquals("t2", h[1].getUpdateAfter());
		assertEquals(IssueStatus.OPENED.getDescription(), h[4].getUpdateBefore());
		assertEquals(IssueStatus.CLOSED.getDescription(), h[4].getUpdateAfter());
		// A null or empty value before the change is recorded as "".
		assertEquals("", h[5].getUpdateBefore());
		assertEquals("bob", h[5].getUpdateAfter());
		assertEquals("", h[6].getUpdateBefore());
		// A deadline is recorded as the date alone, formatted yyyy/MM/dd.
		assertEquals(BTSUtility.formatDate(new Date(0), "yyyy/MM/dd"), h[6].getUpdateAfter());
		assertEquals("a.txt", h[9].getUpdateBefore());
		assertEquals("b.txt", h[9].getUpdateAfter());
		assertEquals("a comment", h[10].getUpdateAfter());
	}

	@Test
	public void onlyTheChangedAttributesAndNoChangeGivesNonUpdate() {
		Issue oldIssue = issue("fp2", "Bug", "t", null, "High", "1", null, null, false, false, "a.txt");
		// null and "" are the same text; the same file name under another stored path is unchanged
		Issue same = issue("fp2", "Bug", "t", "", "High", "1", "", null, false, false, "a.txt");
		((Attachment) same.getAttachmentList().get(0)).setRealPath("copy");
		IssueHistory[] h = IssueUtility.createIssueHistory(oldIssue, same, null);
		// With nothing changed, one entry marked ISSUE_NON_UPDATE is returned instead of an empty
		// array.
		assertEquals(1, h.length);
		assertEquals(IssueHistory.ISSUE_NON_UPDATE, h[0].getUpdateAttribute());

		Issue changed = issue("fp2", "Bug", "t", "", "High", "2", "tester", null, false, false, "a.txt");
		h = IssueUtility.createIssueHistory(oldIssue, changed, null);
		// Only status 1 to 2 and assignee empty to set are reported, in attribute order: status,
		// then assigned.
		assertEquals(2, h.length);
		assertEquals(IssueAttribute.STATUS_VALUE, h[0].getUpdateAttribute());
		assertEquals(IssueAttribute.ASSIGNED_VALUE, h[1].getUpdateAttribute());
	}

	@Test
	public void newIssueHasOneInitialHistory() {
		Issue newIssue = issue("fp3", "Bug", "t", "", "High", "1", "", null, false, false, null);
		IssueHistory[] h = IssueUtility.createInitialHistory(newIssue);
		assertEquals(1, h.length);
		assertEquals(IssueHistory.ISSUE_INITIAL_REGIST, h[0].getUpdateAttribute());
		// no released version to compare with: registered for the first time
		h = IssueUtility.createIssueHistory(null, newIssue, null);
		assertEquals(IssueHistory.ISSUE_INITIAL_REGIST, h[0].getUpdateAttribute());
	}

	@Test
	public void deleteListHoldsTheSavedAttachmentsMissingAfterEditing() {
		Attachment a = attachment("a.txt", "pa");
		Attachment b = attachment("b.txt", "pb");
		Attachment c = attachment("c.txt", "pc");
		// a is saved and missing after editing, so it is deleted. The new b equals the saved one
		// in name and path, so it is kept. c is new, so it is not deleted.
		Attachment[] deleted = IssueUtility.getAttachmentDeleteList(list(a, b), list(attachment("b.txt", "pb"), c));
		assertArrayEquals(new Attachment[] { a }, deleted);
		// An unchanged list deletes nothing and gives an empty array, not null.
		assertEquals(0, IssueUtility.getAttachmentDeleteList(list(a), list(a)).length);
	}

	@Test
	public void choicesAreTheSettingsThenTheUsedValues() throws Exception {
		// The fingerprint starts null and createFingerPrint fills it before the issue is stored
		// with its initial history.
		Issue used = issue(null, "Question", "t", "", "Middle", "2", "carol", null, false, false, null);
		IssueUtility.createFingerPrint(used);
		used.setType("R");
		used.setVersion(1);
		used.setCreateDate(new Date());
		used.setUpdateDate(new Date());
		new SendIssueFacade().addIssue(used, IssueUtility.createInitialHistory(used), null);

		// The configured values come first, and values used by stored issues but missing from the
		// settings are appended.
		assertEquals(Arrays.asList("Bug", "Request", "Question"), Arrays.asList(IssueUtility.getCategories()));
		assertEquals(Arrays.asList("High", "Low", "Middle"), Arrays.asList(IssueUtility.getPriorities()));
		assertEquals(Arrays.asList("tester", "carol"), Arrays.asList(IssueUtility.getAssigned()));
	}

	@Test
	public void fingerPrintIsANewSha1() {
		Issue i1 = new Issue();
		Issue i2 = new Issue();
		IssueUtility.createFingerPrint(i1);
		IssueUtility.createFingerPrint(i2);
		// A fingerprint is 40 hex digits, and two new issues get different ones.
		assertTrue(i1.getFingerPrint(), i1.getFingerPrint().matches("[0-9A-Fa-f]{40}"));
		assertTrue(!i1.getFingerPrint().equals(i2.getFingerPrint()));
	}

	@Test
	public void equalIssuesAreOneInAHashSet() {
		Issue i1 = issue("fp4", "Bug", "t1", "", "High", "1", "", null, false, false, null);
		Issue i2 = issue("fp4", "Request", "t2", "", "Low", "2", "", null, false, false, null);
		i1.setType("R");
		i2.setType("R");
		HashSet set = new HashSet();
		set.add(i1);
		// Issues with the same fingerprint and type count as one in a HashSet, even when category,
		// title, priority and status differ.
		assertTrue(set.contains(i2));
	}

	@Test
	public void openingAnotherProjectLeavesAGivenConfigAlone() {
		Bts.newProject("h4other");
		ProjectConfig given = ProjectConfigManager.getProjectConfig("h4util");
		CurrentProject current = CurrentProject.getInsance();
		// The config of h4util is handed to CurrentProject before another project is made current.
		current.setProjectConfig(given);
		try {
			current.setCurrentProject("h4other");
			assertEquals("h4other", current.getSSID());
			// Switching to h4other changes the current SSID but leaves the given config object's
			// SSID as it was.
			assertEquals("h4util", given.getSsid());
		} finally {
			// Switches back, because the class's other tests and its closing rely on h4util being
			// current.
			current.setCurrentProject("h4util");
		}
	}

	private static Issue issue(String fp, String category, String title, String desc, String priority, String status,
			String assigned, Date deadline, boolean secret, boolean suspend, String file) {
		Issue issue = new Issue();
		issue.setFingerPrint(fp);
		issue.setCategory(category);
		issue.setTitle(title);
		issue.setDescription(desc);
		issue.setPriority(priority);
		issue.setStatus(status);
		issue.setAssigned(assigned);
		issue.setDeadline(deadline);
		issue.setSecretBug(secret);
		issue.setSuspend(suspend);
		ArrayList files = new ArrayList();
		if (file != null) {
			// The stored path is the fingerprint followed by the file name, so the same name under
			// another fingerprint has another path.
			files.add(attachment(file, fp + file));
		}
		issue.setAttachmentList(files);
		return issue;
	}

	private static Attachment attachment(String name, String path) {
		Attachment a = new Attachment();
		a.setDisplayName(name);
		a.setRealPath(path);
		return a;
	}

	private static ArrayList list(Attachment a1) {
		ArrayList list = new ArrayList();
		list.add(a1);
		return list;
	}

	/**
	 * Builds on the one-item list, keeping a1 before a2.
	 */
	private static ArrayList list(Attachment a1, Attachment a2) {
		ArrayList list = list(a1);
		list.add(a2);
		return list;
	}
}
