/*
 * Feeds a List of issues to the table viewer and keeps it up to date from plugin events. The
 * provider adds itself as a plugin listener when it is built and removes itself on dispose. It
 * learns its viewer only through inputChanged. On add, update or delete it changes both the
 * backing List and the viewer rows on the display thread, then has the view show the new row
 * count. refresh swaps in a whole new list, and clear empties the current one. Member and message
 * events are ignored.
 */
package jp.pritelix.bts.ui.issuelist;

import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.ui.IBtsViewPart;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 *  IssueListViewのContentProviderです
 */
public class IssueListViewContentProvider implements IStructuredContentProvider, IBtsListener, Logging {

	/**
	 * Null until the viewer sets its input; every update method returns early while it is null.
	 */
	private TableViewer viewer;
	private IBtsViewPart viewPart;

	/**
	 * Starts receiving plugin events at once; dispose must run to stop them.
	 */
	public IssueListViewContentProvider(IBtsViewPart viewPart) {
		this.viewPart = viewPart;
		BtsPlugin.getInstance().addListener(this);
	}


	/*
	 * (非 Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The input must be a List; the view starts it as an empty ArrayList and refresh replaces
		// it.
		return ((List)inputElement).toArray();
   	}


	/*
	 * (非 Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
		BtsPlugin.getInstance().removeListener(this);
	}


	/*
	 * (非 Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Holds whichever viewer called last; the view always passes its TableViewer here.
		this.viewer = (TableViewer)viewer;
	}


	/**
	 * IBtsListenerをイベント実装
	 *
	 * 課題情報が追加されたときに呼び出されます
	 * @param newIssue 新しい課題情報
	 */
	public void addIssue(final Issue newIssue) {
		if(viewer==null) return;

		final Control ctrl = viewer.getControl();
		// syncExec runs the update on the display's UI thread and holds the caller until it
		// finishes.
		ctrl.getDisplay().syncExec(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					// The backing List and the table rows are changed together, so that a later
					// getInput still matches the table.
					List issueList = (List)viewer.getInput();
					issueList.add(newIssue);

					// Inserted at the top, then refresh re-sorts and applies the viewer's filters.
					viewer.insert(newIssue, 0);
					viewer.refresh();

					Table table = viewer.getTable();
					// Counts the rows now in the table, which can be fewer than the list when
					// filters hide some.
					viewPart.updateDescription(table.getItemCount());

				} catch (Exception e) {
					// IssueListView画面が消失した時には本Exceptionが発生する
					String msg = Messages.getString("IssueListViewContentProvider.0"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}


	/**
	 * なにもなく終了
	 * @param clientInfo 参加者情報
	 */
	public void joinMember(ClientInfo clientInfo) {}


	/**
	 * なにもなく終了
	 * @param clientInfo 参加者情報
	 */
	public void leaveMember(ClientInfo clientInfo) {}


	/**
	 * なにもなく終了
	 */
	public void addMessage(MessagePacket messagePacket) {}


	/**
	 * なにもなく終了
	 */
	public void deleteMessage(MessagePacket messagePacket) {}


	/**
	 * IBtsListenerをイベント実装
	 * @param oldIssue
	 * @param newIssue
	 */
	public void updateIssue(final Issue oldIssue, final Issue newIssue) {
		if(viewer==null) return;

		final Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					List issueList = (List)viewer.getInput();
					// A null oldIssue turns the update into a plain add.
					if(oldIssue!=null) {
						issueList.remove(oldIssue);
						viewer.remove(oldIssue);
					}

					// contains uses equals, so an issue already in the list is not added twice. If
					// oldIssue equals newIssue, it was just removed, so newIssue is added again.
					if(issueList.contains(newIssue)==false) {
						issueList.add(newIssue);
						viewer.insert(newIssue, 0);
					}

					// Also redraws labels when nothing was added or removed.
					viewer.refresh();

					Table table = viewer.getTable();
					viewPart.updateDescription(table.getItemCount());

				} catch (Exception e) {
					// IssueListView画面が消失した時には本Exceptionが発生する
					String msg = Messages.getString("IssueListViewContentProvider.1"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}


	/**
	 * IBtsListenerをイベント実装
	 * @param deleteIssue
	 */
	public void deleteIssue(final Issue deleteIssue) {
		if(viewer==null) return;

		final Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					List issueList = (List)viewer.getInput();
					// Removed by equals from the list and from the table, with no error when the
					// issue is not present.
					issueList.remove(deleteIssue);

					viewer.remove(deleteIssue);

					Table table = viewer.getTable();
					viewPart.updateDescription(table.getItemCount());

				} catch (Exception e) {
					// IssueListView画面が消失した時には本Exceptionが発生する
					String msg = Messages.getString("IssueListViewContentProvider.2"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}


	/**
	 * 外部からViewPart更新時に呼び出される
	 * TableViewerを更新します
	 * @param issueList
	 */
	public void refresh(final List issueList) {
		if(viewer==null) return;

		final Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// The old list is emptied before the new one becomes the input. Later add,
					// update and delete events change the new list in place, so it must accept
					// changes.
					List oldIssueList = (List)viewer.getInput();
					oldIssueList.clear();
					viewer.refresh();

					// 課題リストを更新
					viewer.setInput(issueList);
					// Uses the size of the whole new list, not the filtered row count used by the
					// other events.
					viewPart.updateDescription(issueList.size());

				} catch (Exception e) {
					// IssueListView画面が消失した時には本Exceptionが発生する
					String msg = Messages.getString("IssueListViewContentProvider.3"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}


	/**
	 * 表示中の課題リストをクリアします
	 */
	public void clear() {
		if(viewer==null) return;

		final Control ctrl = viewer.getControl();
		ctrl.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					// Empties the current input list; the row count shown in the description is
					// not updated.
					List list = (List)viewer.getInput();
					list.clear();
					viewer.refresh();

				} catch (Exception e) {
					// IssueListView画面が消失した時には本Exceptionが発生する
					String msg = Messages.getString("IssueListViewContentProvider.4"); //$NON-NLS-1$
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}
}
