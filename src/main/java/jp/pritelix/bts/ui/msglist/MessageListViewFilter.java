/*
 * Turns the saved message filter settings into JFace ViewerFilters on the message table. The
 * settings section is read when the object is created; addMessageFilters removes the viewer's
 * filters, adds one filter per active condition, then updates the view's count. A row is shown
 * only if every filter selects it. MessageTextFilter reads the search text and mode from the
 * section on each call, while the other filters take their values when they are built.
 */
package jp.pritelix.bts.ui.msglist;

import java.util.Date;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.MessageType;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Message List Viewにsetされるフィルタ群
 * MessageFilterDialogで保存された設定(MessageFilterManager)をフィルタに変換します。
 */
public class MessageListViewFilter {

	/**
	 * Null when no "MessageFilter" section exists yet; addMessageFilters then leaves the table as
	 * it is.
	 */
	private IDialogSettings section = BtsPlugin.getInstance().getDialogSettings().getSection(MessageFilterManager.SECTION_NAME);
	private TableViewer viewer;

	public MessageListViewFilter(TableViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * 登録されたフィルターを設定する
	 */
	public void addMessageFilters() {
		// With no saved section the current filters are left untouched and the count is not
		// updated.
		if(section == null) return;

		// フィルターを一旦全部削除する
		viewer.resetFilters();

		// システムの通知 / ユーザーのメッセージ
		if(!section.getBoolean(MessageFilterManager.KEY_SYSTEM)) {
			// An unchecked system option hides every non-user message; if the user option is also
			// unchecked, every row is hidden.
			viewer.addFilter(new KindFilter(false));
		}
		if(!section.getBoolean(MessageFilterManager.KEY_USER)) {
			// An unchecked user option hides user messages.
			viewer.addFilter(new KindFilter(true));
		}

		// メッセージ
		if(!"".equals(section.get(MessageFilterManager.KEY_MESSAGE))) { //$NON-NLS-1$
			// Any non-empty stored text adds the text filter; the mode is decided inside the
			// filter.
			viewer.addFilter(new MessageTextFilter());
		}

		// FROM / TO (yyyy/MM/dd)。TOはその日の終わりまで含む
		Date from = BTSUtility.createDate(section.get(MessageFilterManager.KEY_FROM));
		Date to = BTSUtility.createDate(section.get(MessageFilterManager.KEY_TO));
		if(from != null || to != null) {
			// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, so a TO of day D becomes the start
			// of day D+1; DateFilter keeps only messages sent strictly before it, which covers all
			// of day D.
			viewer.addFilter(new DateFilter(from, to == null ? null : new Date(to.getTime() + (1000 * 60 * 60 * 24))));
		}

		// 除外した送信者 ("|"区切り)
		if(!"".equals(section.get(MessageFilterManager.KEY_SENDER))) { //$NON-NLS-1$
			// The split needs the escaped pattern because a bare "|" is regex alternation; a
			// stored "a|b" gives two SenderFilters, one per name.
			String[] senders = section.get(MessageFilterManager.KEY_SENDER).split("\\|"); //$NON-NLS-1$
			for(int i = 0; i < senders.length; i++) {
				viewer.addFilter(new SenderFilter(senders[i]));
			}
		}

		// 件数表示
		((MessageListViewContentProvider)viewer.getContentProvider()).updateDescription();
	}

	/**
	 * ユーザーのメッセージ(user=true)、またはシステムの通知(user=false)を隠すフィルタ
	 */
	private class KindFilter extends ViewerFilter {
		private boolean user;

		private KindFilter(boolean user) {
			this.user = user;
		}

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Returns true when the message's kind differs from the hidden kind: with user=true, a
			// user message gives true != true, which is false, so it is hidden.
			return MessageType.USER_VALUE.equals(((MessagePacket)element).getMessageType()) != user;
		}
	}

	/**
	 * メッセージ本文でフィルタリングするフィルタ
	 */
	private class MessageTextFilter extends ViewerFilter {

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			String text = ((MessagePacket)element).getMessage();
			// A plain, case-sensitive substring test; a null body never matches, so it is shown in
			// "does not contain" mode and hidden in "contains" mode.
			boolean found = text != null && text.indexOf(section.get(MessageFilterManager.KEY_MESSAGE)) != -1;
			// The combo's localized text chooses the mode: "contains" or "does not contain".
			if(Messages.getString("MessageFilterDialog.7").equals(section.get(MessageFilterManager.KEY_MESSAGECOMBO))) { //$NON-NLS-1$
				return found;
			}
			return !found;
		}
	}

	/**
	 * 送信日時でフィルタリングするフィルタ。nullの境界は制限しない
	 */
	private class DateFilter extends ViewerFilter {
		private Date from;
		private Date to;

		private DateFilter(Date from, Date to) {
			this.from = from;
			this.to = to;
		}

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			Date sent = ((MessagePacket)element).getSent();
			// FROM is inclusive and TO exclusive; a null bound does not limit that side.
			return (from == null || !sent.before(from)) && (to == null || sent.before(to));
		}
	}

	/**
	 * 指定された送信者を隠すフィルタ
	 */
	private class SenderFilter extends ViewerFilter {
		private String sender;

		private SenderFilter(String sender) {
			this.sender = sender;
		}

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Hides only an exact, case-sensitive match on the sender name.
			return !sender.equals(((MessagePacket)element).getFromUser());
		}
	}
}
