/*
 * Applies incremental changes to the navigator tree already on screen, instead of rebuilding it.
 * The project-level methods fetch the viewer from the plugin's navigator view, find the project
 * node under the root input by its SSID, change the node model, and then tell the viewer through
 * refresh, update, add or remove. incrementIssueCount and decrementIssueCount only change counts
 * on a given project node and leave refreshing the viewer to the caller, as the content provider
 * does.
 */
package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * ツリー条件によってツリー構成定義を行うクラス。
 * 
 */
public class TreeHelper {

	/**
	 * プロジェクト名が変更された場合のツリー構成定義を行う。
	 */	
	public static void modifyProjectNode(String ssid, String projectName) {
		// These methods expect the navigator view to be open with a root node as input, and the
		// SSID must match an existing project node.
		TreeViewer treeViewer = BtsPlugin.getInstance().getNavigatorView().getViewer();
		BtsTreeNode rootNode = (BtsTreeNode) treeViewer.getInput();
		ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
		projectNode.setTextName(projectName);
		treeViewer.refresh(projectNode);
	}

	/**
	 * プロジェクトが追加された場合のツリー構成定義を行う。
	 */
	public static void addProjectNode(String ssid, String projectName) {
		TreeViewer treeViewer = BtsPlugin.getInstance().getNavigatorView().getViewer();
		BtsTreeNode rootNode = (BtsTreeNode) treeViewer.getInput();
		ProjectNode projectNode = new ProjectNode(rootNode, projectName, ssid);
		rootNode.addChild(projectNode);
		// The node is appended to the model and inserted into the viewer directly, so no full
		// refresh is needed.
		treeViewer.add(rootNode, projectNode);
	}

	/**
	 * プロジェクトをオープンした場合のツリー構成定義を行う。
	 */
	public static void openProjectNode(String ssid) {
		TreeViewer treeViewer = BtsPlugin.getInstance().getNavigatorView().getViewer();
		BtsTreeNode rootNode = (BtsTreeNode) treeViewer.getInput();
		ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
		projectNode.open();
		// update redraws only this item's label and image, without rebuilding its children.
		treeViewer.update(projectNode, null);
	}

	/**
	 * プロジェクトをクローズした場合のツリー構成定義を行う。
	 */
	public static void closeProjectNode(String ssid) {
		TreeViewer treeViewer = BtsPlugin.getInstance().getNavigatorView().getViewer();
		BtsTreeNode rootNode = (BtsTreeNode) treeViewer.getInput();
		ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
		projectNode.close();
		treeViewer.update(projectNode, null);
		// After closing, a full refresh followed by collapseAll hides any children that were
		// expanded under any project.
		treeViewer.refresh();
		treeViewer.collapseAll();
	}

	/**
	 * プロジェクトが削除された場合のツリー構成定義を行う。
	 */
	public static void deleteProjectNode(String ssid) {
		TreeViewer treeViewer = BtsPlugin.getInstance().getNavigatorView().getViewer();
		BtsTreeNode rootNode = (BtsTreeNode) treeViewer.getInput();
		ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
		// The node is removed from the model first, so the root no longer reports it as a child
		// when the viewer drops the item.
		rootNode.removeChild(projectNode);
		treeViewer.remove(projectNode);
	}

	/**
	 * メンバ名が変更された場合のツリー構成定義を行う。
	 * 
	 * @param clientInfo クライアント情報
	 */
	public static void modifyMemberName(String ssid, ClientInfo clientInfo) {
		TreeViewer treeViewer = BtsPlugin.getInstance().getNavigatorView().getViewer();
		BtsTreeNode rootNode = (BtsTreeNode) treeViewer.getInput();
		ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
		MemberListNode memberListNode = projectNode.getMemberListNode();
		// Members are matched by client address; an address with no node leaves the tree
		// unchanged.
		BtsTreeNode membernode = memberListNode.getChild(clientInfo.getClientAddress());
		if (membernode != null) {
			membernode.setTextName(clientInfo.getClientName());
			treeViewer.refresh(memberListNode);
		}		
	}
	
	/**
	 * チケットが登録された場合のツリー構成定義を行う。
	 * 
	 * @param issue チケット
	 */
	public static void incrementIssueCount(Issue issue, ProjectNode projectNode) {
		// This uses the same type mapping as TreeBuilder.addIssueNode: D, C and G go to their
		// fixed nodes, and any other type goes to its category under release. For example, an
		// issue of type A in category ui creates the ui node with a count of 1 if it is absent,
		// and otherwise adds 1.
		if ("D".equals(issue.getType())) { //$NON-NLS-1$
			DraftNode draftNode = projectNode.getDraftNode();
			draftNode.incrementChildCount();
			return;
		} else if ("C".equals(issue.getType())) { //$NON-NLS-1$
			ConflictNode conflictNode = projectNode.getConflictNode();
			conflictNode.incrementChildCount();
			return;
		} else if ("G".equals(issue.getType())) { //$NON-NLS-1$
			GarbageBoxNode garbageBoxNode = projectNode.getGarbageBoxNode();
			garbageBoxNode.incrementChildCount();
			return;
		} else {
			ReleaseNode releaseNode = projectNode.getReleaseNode();
			CategoryNode ctgryNode = releaseNode.getCategoryNode(issue.getCategory());
			if (ctgryNode == null) {
				ctgryNode = new CategoryNode(releaseNode, issue.getCategory());
				releaseNode.addChild(ctgryNode);
			}
			ctgryNode.incrementChildCount();
			return;
		}
	}

	/**
	 * チケットが削除された場合のツリー構成定義を行う。
	 * 
	 * @param issue 削除チケット
	 */
	public static void decrementIssueCount(Issue issue, ProjectNode projectNode) {
		// This mirrors incrementIssueCount, except that a missing category is skipped rather than
		// created, so deleting an issue whose category has no node changes nothing.
		if ("D".equals(issue.getType())) { //$NON-NLS-1$
			DraftNode draftNode = projectNode.getDraftNode();
			draftNode.decrementChildCount();
			return;
		} else if ("C".equals(issue.getType())) { //$NON-NLS-1$
			ConflictNode conflictNode = projectNode.getConflictNode();
			conflictNode.decrementChildCount();
			return;
		} else if ("G".equals(issue.getType())) { //$NON-NLS-1$
			GarbageBoxNode garbageBoxNode = projectNode.getGarbageBoxNode();
			garbageBoxNode.decrementChildCount();
			return;
		} else {
			ReleaseNode releaseNode = projectNode.getReleaseNode();
			CategoryNode ctgryNode = releaseNode.getCategoryNode(issue.getCategory());
			if (ctgryNode != null) {
				ctgryNode.decrementChildCount();
			}
			return;
		}
	}
}
