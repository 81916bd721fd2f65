/*
 * Supplies the navigator tree viewer with BtsTreeNode children and keeps that tree in step with
 * plugin events. The constructor registers this provider as a plugin listener and dispose
 * unregisters it. inputChanged stores the viewer that every event handler needs, so events that
 * arrive before it are dropped. Issue and member events run synchronously on the viewer's display
 * thread, find the current project's node under the root input by its SSID, change counts or
 * member children, and then refresh that part of the tree. refresh rebuilds the whole tree from
 * the saved project configs and the given issues, then runs a Join command.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.List;

import jp.pritelix.bts.command.client.Join;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * チケットエクスプローラのコンテントプロバイダ。
 * 
 */
public class NavigatorViewContentProvider implements ITreeContentProvider, IBtsListener, Logging {

	/**
	 * Set by inputChanged and null until then; while it is null, every event handler returns
	 * without doing anything.
	 */
	private TreeViewer viewer;
	/**
	 * constructor
	 */
	public NavigatorViewContentProvider() {
		super();
		// This registration pairs with the removal in dispose; until dispose runs, the plugin
		// keeps a reference to this provider and keeps calling it.
		BtsPlugin.getInstance().addListener(this);
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The cast assumes this provider is only attached to a TreeViewer; any other viewer type
		// throws ClassCastException here.
		this.viewer = (TreeViewer) viewer;
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object rootNode) {
		// The input is expected to be the root BtsTreeNode, and its children become the top-level
		// items, one per project.
		return ((BtsTreeNode) rootNode).getChildren().toArray();
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see ITreeContentProvider#getChildren(Object)
	 */
	public Object[] getChildren(Object parent) {
		return ((BtsTreeNode) parent).getChildren().toArray();
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see ITreeContentProvider#hasChildren(Object)
	 */
	public boolean hasChildren(Object object) {
		return ((BtsTreeNode) object).hasChildren();
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see ITreeContentProvider#getParent(Object)
	 */
	public Object getParent(Object child) {
		return ((BtsTreeNode) child).getParent();
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IContentProvider#dispose()
	 */
	public void dispose() {
		BtsPlugin.getInstance().removeListener(this);
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#addIssue(Issue)
	 */
	public void addIssue(final Issue issue) {
		// Events that arrive before the viewer has an input are ignored rather than queued, so
		// nothing replays them later.
		if (viewer == null) {
			return;
		}
		Control ctrl = viewer.getControl();
		// syncExec blocks the calling thread until the runnable has finished on the display
		// thread, because SWT widgets and the viewer must be touched only there.
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					CurrentProject current = CurrentProject.getInsance();
					String ssid = current.getSSID();
					BtsTreeNode rootNode = (BtsTreeNode) viewer.getInput();
					// Only the current project's node is changed; if no child matches the SSID,
					// the null node makes TreeHelper throw and the catch below reports it.
					ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
					TreeHelper.incrementIssueCount(issue, projectNode);
					viewer.refresh(projectNode);
				} catch (Exception e) {
					String msg = Messages.getString("NavigatorViewContentProvider.0"); //$NON-NLS-1$
					// Each failure is logged as fatal and also shown through the plugin's error
					// reporting; the runnable never rethrows, so the caller continues.
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#updateIssue(Issue, Issue)
	 */
	public void updateIssue(final Issue oldIssue, final Issue newIssue) {
		if (viewer == null) {
			return;
		}
		Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					CurrentProject current = CurrentProject.getInsance();
					String ssid = current.getSSID();
					BtsTreeNode rootNode = (BtsTreeNode) viewer.getInput();
					ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
					// A null old issue is handled like a new one, so only the increment happens.
					// For example, an issue going from type D to an ordinary type in category bug
					// lowers the draft count by 1 and raises the bug category count by 1.
					if (oldIssue != null) {
						TreeHelper.decrementIssueCount(oldIssue, projectNode);
					}
					TreeHelper.incrementIssueCount(newIssue, projectNode);
					viewer.refresh(projectNode);
				} catch (Exception e) {
					String msg = Messages.getString("NavigatorViewContentProvider.1"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});

	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#deleteIssue(Issue)
	 */
	public void deleteIssue(final Issue deleteIssue) {
		if (viewer == null) {
			return;
		}
		Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					CurrentProject current = CurrentProject.getInsance();
					String ssid = current.getSSID();
					BtsTreeNode rootNode = (BtsTreeNode) viewer.getInput();
					ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
					TreeHelper.decrementIssueCount(deleteIssue, projectNode);
					viewer.refresh(projectNode);
				} catch (Exception e) {
				String msg = Messages.getString("NavigatorViewContentProvider.2"); //$NON-NLS-1$
				logger.fatal(msg, e);
				BtsPlugin.getInstance().error(msg, e);
			}
			}
		});

	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#addMessage(MessagePacket)
	 */
	public void addMessage(MessagePacket messagePacket) {
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#deleteMessage(MessagePacket)
	 */
	public void deleteMessage(MessagePacket messagePacket) {
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#joinMember(ClientInfo)
	 */
	public void joinMember(final ClientInfo clientInfo) {
		if (viewer == null) {
			return;
		}
		Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					CurrentProject current = CurrentProject.getInsance();
					String ssid = current.getSSID();
					BtsTreeNode rootNode = (BtsTreeNode) viewer.getInput();
					ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
					// When the project node has no member list node, the member event is dropped
					// without touching the viewer.
					MemberListNode memberListNode = projectNode.getMemberListNode();
					if (memberListNode == null) {
						return;
					}
					// Members are keyed by client address, so a second join from the same address
					// relabels the existing node instead of adding a duplicate.
					MemberNode memberNode = (MemberNode) memberListNode.getChild(clientInfo.getClientAddress());
					if (memberNode == null) {
						memberNode = new MemberNode(memberListNode, clientInfo);
						memberListNode.addChild(memberNode);
						// The model child is added before viewer.add inserts the matching item, so
						// that the widget and the node model agree.
						viewer.add(memberListNode, memberNode);
						viewer.refresh(memberListNode);
					} else {
						memberNode.setTextName(clientInfo.getClientName());
						viewer.refresh(memberListNode);
					}
				} catch (Exception e) {
					String msg = Messages.getString("NavigatorViewContentProvider.3"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#leaveMember(ClientInfo)
	 */
	public void leaveMember(final ClientInfo clientInfo) {
		if (viewer == null) {
			return;
		}
		Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					CurrentProject current = CurrentProject.getInsance();
					String ssid = current.getSSID();
					BtsTreeNode rootNode = (BtsTreeNode) viewer.getInput();
					ProjectNode projectNode = (ProjectNode) rootNode.getChild(ssid);
					MemberListNode memberListNode = projectNode.getMemberListNode();
					if (memberListNode == null) {
						return;
					}
					BtsTreeNode removeNode = memberListNode.getChild(clientInfo.getClientAddress());
					if (removeNode != null) {
						// The node is removed from both the model and the viewer so that the tree
						// item does not outlive its node.
						memberListNode.removeChild(removeNode);
						viewer.remove(removeNode);
						viewer.refresh(memberListNode);
					}
				} catch (Exception e) {
					String msg = Messages.getString("NavigatorViewContentProvider.4"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#refresh(List)
	 */
	public void refresh(final List issueList) {
		if (viewer == null) {
			return;
		}
		// ClientList is cleared and refilled by addMyInfo on the calling thread, before the
		// rebuild below reads it through getClientInfoList.
		ClientList.clear();
		ClientList.addMyInfo();
		Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// The raw list must hold only Issue objects; any other element makes toArray
					// throw ArrayStoreException, which the catch reports.
					Issue[] issues = (Issue[]) issueList.toArray(new Issue[issueList.size()]);
					CurrentProject current = CurrentProject.getInsance();
					TreeBuilder treeBuilder = new TreeBuilder();
					ProjectConfig[] projectConfig = ProjectConfigManager.getProjectConfigs();
					for (int i = 0; i < projectConfig.length; i++) {
						String ssid = projectConfig[i].getSsid();
						String name = projectConfig[i].getProjectName();
						// Every saved project gets a node, but only the project that
						// CurrentProject reports as current is opened and given issue and member
						// children.
						ProjectNode projectNode = treeBuilder.addProjectNode(name, ssid);
						if (current.isCurrentProject(ssid)) {
							projectNode.open();
							treeBuilder.addIssueNode(ssid, issues);
							treeBuilder.addMemberListNode(ssid, ClientList.getClientInfoList());
						}
					}
					// Setting a new input replaces the previous tree entirely, so earlier nodes
					// and their counts are discarded.
					viewer.setInput(treeBuilder.getRootNode());

					Join join = new Join(new NetworkConfig());
					// Join runs with a fresh NetworkConfig only after setInput has succeeded; an
					// exception anywhere earlier skips it.
					join.execute();
				} catch (Exception e) {
					String msg = Messages.getString("NavigatorViewContentProvider.5"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}

	/**
	 * （非 Javadoc）
	 * 
	 * @see IBtsListener#clear()
	 */
	public void clear() {
	}
}
