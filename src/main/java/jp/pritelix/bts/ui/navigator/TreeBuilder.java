/*
 * Builds a fresh navigator tree in memory before it is handed to a viewer. addProjectNode must be
 * called first for an SSID, because it registers the project node in a map that addIssueNode and
 * addMemberListNode use to find their parent, and an unknown SSID makes them throw
 * IllegalArgumentException. Issues are summarized as counts on category and folder nodes rather
 * than as one node per issue.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.HashMap;
import java.util.Map;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.network.ClientInfo;

/**
 * ツリーを構築するクラス。
 * 
 */
public class TreeBuilder {

	private BtsTreeNode rootNode = new BtsTreeNode();
	/**
	 * Maps each SSID to its project node; a repeated SSID replaces the map entry while both nodes
	 * stay under the root.
	 */
	private Map project = new HashMap();

	/**
	 * ツリーのプロジェクトノードを構築する。
	 * 
	 * @param projectName プロジェクト名
	 * @param ssid プロジェクトSSID
	 * @return 構築したプロジェクトノード
	 */		
	public ProjectNode addProjectNode(String projectName, String ssid) {
		ProjectNode projectNode = new ProjectNode(rootNode, projectName, ssid);
		rootNode.addChild(projectNode);
		project.put(ssid, projectNode);
		return projectNode;
	}

	/**
	 * ツリーのチケットノード配下のカテゴリノード・下書きノード・コンフリクトノード・ゴミ箱ノードを構築する。
	 * 
	 * @param ssid プロジェクトSSID
	 * @param issueList プロジェクトSSIDに対応したチケットのリスト
	 */		
	public void addIssueNode(String ssid, Issue[] issueList) {
		ProjectNode projectNode = (ProjectNode) project.get(ssid);
		if (projectNode == null) {
			throw new IllegalArgumentException("Invalid Project SSID : " + ssid); //$NON-NLS-1$
		}
		// The release, draft, conflict and garbage box nodes are added in this order and exist
		// even when there are no issues.
		ReleaseNode releaseNode = new ReleaseNode(projectNode);
		projectNode.addChild(releaseNode);
		DraftNode draftNode = new DraftNode(projectNode);
		projectNode.addChild(draftNode);
		ConflictNode confrictNode = new ConflictNode(projectNode);
		projectNode.addChild(confrictNode);
		GarbageBoxNode garbageBoxNode = new GarbageBoxNode(projectNode);
		projectNode.addChild(garbageBoxNode);
		if (issueList == null) {
			return;
		}
		for (int idx = 0; idx < issueList.length; idx++) {
			// Types G, D and C go to the garbage box, draft and conflict nodes; any other type,
			// null included, counts toward its category under release, which is created the first
			// time it is seen. For example, types D, A and A, with both A issues in category bug,
			// give a draft count of 1 and a bug count of 2.
			if ("G".equals(issueList[idx].getType())) { //$NON-NLS-1$
				garbageBoxNode.incrementChildCount();
			} else if ("D".equals(issueList[idx].getType())) { //$NON-NLS-1$
				draftNode.incrementChildCount();
			} else if ("C".equals(issueList[idx].getType())) { //$NON-NLS-1$
				confrictNode.incrementChildCount();
			} else {
				String category = issueList[idx].getCategory();
				CategoryNode ctgryNode = releaseNode.getCategoryNode(category);
				if (ctgryNode == null) {
					ctgryNode = new CategoryNode(releaseNode, category);
					releaseNode.addChild(ctgryNode);
				}
				ctgryNode.incrementChildCount();
			}
		}
	}

	/**
	 * ツリーのメンバノード配下のメンバノードを構築する。
	 * 
	 * @param ssid プロジェクトSSID
	 * @param clientInfoList クライアントリスト
	 * @see ClientList#getClientInfoList()
	 */
	public void addMemberListNode(String ssid, ClientInfo[] clientInfoList) {
		ProjectNode projectNode = (ProjectNode) project.get(ssid);
		if (projectNode == null) {
			throw new IllegalArgumentException("Invalid Project SSID : " + ssid); //$NON-NLS-1$
		}
		MemberListNode memberListNode = new MemberListNode(projectNode);
		projectNode.addChild(memberListNode);
		// clientInfoList must not be null; each entry becomes one member node, and repeated
		// addresses are not checked.
		for (int idx = 0; idx < clientInfoList.length; idx++) {
			memberListNode.addChild(new MemberNode(memberListNode, clientInfoList[idx]));
		}
	}

	/**
	 * ルートノードを取得する。
	 * 
	 * @return ルートノード
	 */
	public BtsTreeNode getRootNode() {
		return rootNode;
	}
}
