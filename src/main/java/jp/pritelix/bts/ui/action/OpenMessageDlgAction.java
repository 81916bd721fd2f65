package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.msglist.MessageSenderDialog;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.part.ViewPart;

/**
 * メッセージ送信ダイアログを開くアクション
 * <p>
 * メッセージの送信担うために使用される。
 *
 */
public class OpenMessageDlgAction extends Action {

	/** メニューイメージ */
	private final static ImageDescriptor THIS_IMAGE = BtsPlugin.getInstance().getImageDescriptor("mail.gif"); //$NON-NLS-1$

	/** メニューイメージ:非活性 */
	private final static ImageDescriptor THIS_IMAGE_DISABLE = BtsPlugin.getInstance().getImageDescriptor("mail_disable.gif"); //$NON-NLS-1$

	/** このアクションを呼び出したView（ダイアログの親となる） */
	private ViewPart view;

	/** オプション値:メッセージ本文の返信の場合引用部分 */
	private String message = null;

	/** オプション値:送信先クライアント */
	private ClientInfo clientInfo;


	/** オプション値:全員への送信か否か(デフォルトはfalse) */
	private boolean sendAll = false;

	/**
	 * @param parent このアクションを呼び出したView（ダイアログの親となる）
	 */
	public OpenMessageDlgAction(ViewPart parent) {
		this.view = parent;
		this.setText(Messages.getString("OpenMessageDlgAction.0")); //$NON-NLS-1$
		this.setImageDescriptor(THIS_IMAGE);
		this.setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}


	/**
	 * メッセージ送信ダイアログを開く
	 */
	public void run() {
		// Needs a view that is already placed on a site, since its shell is used as the dialog's
		// parent.
		MessageSenderDialog dialog = new MessageSenderDialog(view.getSite().getShell());
		// 規定値の設定
		if (this.message != null && !message.equals("")) {
			// 引用部分の各行の先頭に「>」を付ける
			String quote = message.replaceAll("^", ">");
			// For example "a\nb" becomes ">a\n>b" and then "\n>a\n>b" below. The leading newline
			// leaves a blank line above the quote.
			quote = quote.replaceAll("\n", "\n>");
			// The quote is built in a local, so the stored field keeps the original text for the
			// next run.
			quote = new StringBuffer("\n").append(quote).toString();
			dialog.setReplyMessage(quote);
		}
		// A null here means no recipient is chosen in advance, as when the target is the local
		// host or was not found.
		dialog.setClientInfo(clientInfo);
		dialog.setSendAll(sendAll);
		dialog.open();
	}

	/**
	 * 送信先クライアント情報を設定する
	 * @param clientInfo 送信先クライアント情報
	 */
	public void setClientInfo(ClientInfo clientInfo) {
		// 自分自身が設定されたときは自分自身はnullとしてダイアログをオープンする
		if(BTSUtility.isLocalHost(clientInfo)) {
			// The local host is never preset as the recipient.
			this.clientInfo = null;
		} else {
			this.clientInfo = clientInfo;
		}
	}


	/**
	 * 送信先クライアント名(ClientNameTag)を設定する
	 * @param fromUser 送信元クライアント名(ClientNameTag)
	 */
	public void setFromUser(String fromUser) {

		// クライアント名から検索し、clientInfoに設定
		ClientInfo info = ClientList.getClientInfoByClientName(fromUser);
		// 見つからない場合、または自分自身の場合はnullを設定する
		if (info == null) {
			this.clientInfo = null;
		} else if (BTSUtility.isLocalHost(info)) {
			this.clientInfo = null;
		} else {
			// Only a known remote client becomes the preset recipient.
			this.clientInfo = info;
			}
	}

	/**
	 * 全員への送信か否かをセットする.
	 * @param sendAll 全員への送信か否か
	 */
	public void setSendAll(boolean sendAll) {
		this.sendAll = sendAll;
	}


	/**
	 * 引用元本文を設定
	 * @param str String
	 */

	public void setReplyMessage(String str){
		this.message = str;
	}

}
