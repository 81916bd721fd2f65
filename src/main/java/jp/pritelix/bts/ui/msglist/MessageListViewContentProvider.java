/*
 * Keeps the view's input list and its table in step with message events delivered by the plugin.
 * The constructor registers this object with BtsPlugin and dispose unregisters it; inputChanged
 * captures the viewer, and until then every event is ignored. Each event handler passes a job to
 * update, which runs it on the UI thread with syncExec, changing both the shared input list and
 * the viewer, and then refreshes the visible-row count in the view's description.
 */
package jp.pritelix.bts.ui.msglist;

import java.util.Arrays;
import java.util.List;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.CommonUIListener;
import jp.pritelix.bts.ui.IBtsViewPart;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * MessageListViewのContentProviderです。
 * メッセージの追加・削除、プロジェクトの再表示・クリアのイベントでテーブルを更新します。
 */
public class MessageListViewContentProvider extends CommonUIListener implements IStructuredContentProvider {

	private TableViewer viewer;
	private IBtsViewPart viewPart;

	public MessageListViewContentProvider(IBtsViewPart viewPart) {
		this.viewPart = viewPart;
		BtsPlugin.getInstance().addListener(this);
	}

	public Object[] getElements(Object inputElement) {
		// The input must be the List passed to setInput; each call returns a new array of its
		// current contents.
		return ((List)inputElement).toArray();
	}

	public void dispose() {
		BtsPlugin.getInstance().removeListener(this);
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The viewer becomes known only when setInput is called, and update skips all work while
		// it is still null.
		this.viewer = (TableViewer)viewer;
	}

	/**
	 * メッセージが追加されたときに呼び出されます
	 */
	public void addMessage(final MessagePacket messagePacket) {
		// The packet is added to the input list as well as the viewer so that a later
		// viewer.refresh keeps it; viewer.add places it by the sorter and filters.
		update(new Runnable() {
			public void run() {
				((List)viewer.getInput()).add(messagePacket);
				viewer.add(messagePacket);
			}
		}, "MessageListViewContentProvider.0"); //$NON-NLS-1$
	}

	/**
	 * メッセージが削除されたときに呼び出されます
	 */
	public void deleteMessage(final MessagePacket messagePacket) {
		update(new Runnable() {
			public void run() {
				// Matched by ID: the deleted packet may be another instance than the one shown.
				List list = (List)viewer.getInput();
				for(int i = 0; i < list.size(); i++) {
					MessagePacket shown = (MessagePacket)list.get(i);
					// IDs are compared with ==, and only the first matching row is removed.
					if(shown.getMessageID() == messagePacket.getMessageID()) {
						list.remove(i);
						viewer.remove(shown);
						return;
					}
				}
			}
		}, "MessageListViewContentProvider.1"); //$NON-NLS-1$
	}

	/**
	 * プロジェクトの再表示(課題リストの更新)に合わせ、メッセージをデータベースから読み直します
	 * @param issueList 使用しない
	 */
	public void refresh(List issueList) {
		update(new Runnable() {
			public void run() {
				// issueList is ignored; the list is cleared and refilled in place so the viewer's
				// input object stays the same one the view and other handlers use.
				MessagePacket[] messages = new MessagePacketFacade().getAllMessage();
				List list = (List)viewer.getInput();
				list.clear();
				list.addAll(Arrays.asList(messages));
				viewer.refresh();
			}
		}, "MessageListViewContentProvider.2"); //$NON-NLS-1$
	}

	/**
	 * 表示中のメッセージをクリアします
	 */
	public void clear() {
		update(new Runnable() {
			public void run() {
				((List)viewer.getInput()).clear();
				viewer.refresh();
			}
		}, "MessageListViewContentProvider.3"); //$NON-NLS-1$
	}

	/**
	 * 表示中(フィルタ後)の件数をViewの説明に反映します
	 */
	void updateDescription() {
		// getItemCount counts rows left after the filters, so hidden messages are not included in
		// the count.
		viewPart.updateDescription(viewer.getTable().getItemCount());
	}

	/**
	 * 更新をUIスレッドで実行し、表示件数を更新します
	 * @param job 更新処理
	 * @param errorKey 失敗時のメッセージキー
	 */
	private void update(final Runnable job, final String errorKey) {
		// Events that arrive before setInput are dropped rather than queued.
		if(viewer==null) return;

		// syncExec blocks the calling thread until the job has finished on the UI thread, so the
		// change is complete when the event handler returns.
		viewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					job.run();
					updateDescription();
				} catch (Exception e) {
					// MessageListView画面が消失した時には本Exceptionが発生する
					String msg = Messages.getString(errorKey);
					logger.fatal(msg, e);
					BtsPlugin.getInstance().error(msg, e);
				}
			}
		});
	}
}
