/*
 * Turns the issue being edited into a shared issue of type "R", saves it locally and broadcasts
 * it. run() refreshes peers through super.run(), takes the active editor's modified issue, asks
 * for confirmation, stops if the stored version has moved on, and then lets saveIssue() write the
 * issue with its histories through the send facade and notify local listeners. The histories the
 * facade returns are kept in fields, pushed back into the editor and attached to the issue along
 * with attachment data and votes before sendIssue() mails, broadcasts and lists recipients.
 * checkVersion(), saveIssue() and getIssueHistory() share latestIssue, so they must run in that
 * order.
 */
package jp.pritelix.bts.ui.action;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.ui.BtsException;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditor;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditorInput;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IssueUtility;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 静的なissueを共有済みissueに変更して送信する。
 */
public class SendReleaseIssueAction extends SendIssueAction {
	// 送信しようとしたIssueが送信時刻後にdb上に更新された場合、そのissueが対象とするDBの値
	private Issue latestIssue;
	// 送信したIssueの変更履歴
	private IssueHistory[] sendHistory;
	// 送信したIssueのコメント履歴
	private CommentHistory[] sendComment;
	
	/**
	 * Set at the start of each run; getNewComment and sendIssue read it and so rely on run having
	 * set it.
	 */
	private IssueMultiPageEditor editorPart = null;
	
	/**
	 * コンストラクター
	 */
	public SendReleaseIssueAction() {
		setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("send.gif"));//$NON-NLS-1$
		setText(Messages.getString("SendReleaseIssueAction.0"));	//$NON-NLS-1$
		setToolTipText(Messages.getString("SendReleaseIssueAction.1"));	//$NON-NLS-1$
	}
	
	/**
	 * 送信する。
	 */
	public void run(){
		// Any exception in the whole sequence is logged and shown as one error; steps already
		// done, such as the save, are not rolled back.
		try{
			// The JOIN runs before the confirmation dialog and stamps lastJoinTime, so if the send
			// starts within 30 s, sendIssue only waits 2 s instead of joining again.
			super.run();
			
			editorPart = BtsPlugin.getInstance().getActiveEditor();
			if(editorPart == null){
				logger.debug(Messages.getString("SendReleaseIssueAction.2"));
				return;
			}
			// A null modified issue ends the action silently.
			Issue newIssue = editorPart.getModifiedIssue();
			if (newIssue == null){
				return;
			}
			IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput)editorPart.getEditorInput();
			
			MessageDialog dialog = new MessageDialog(
					BtsPlugin.getInstance().getShell(), 
					Messages.getString("SendReleaseIssueAction.3"), //$NON-NLS-1$
					null,
					Messages.getString("SendReleaseIssueAction.4") + newIssue.getTitle() + Messages.getString("SendReleaseIssueAction.5"), //$NON-NLS-1$ //$NON-NLS-2$
					MessageDialog.QUESTION, 
					new String[] {Messages.getString("SendReleaseIssueAction.6"),Messages.getString("SendReleaseIssueAction.7")},//$NON-NLS-1$ //$NON-NLS-2$
					1);
			int res = dialog.open();
			// Only the first button (index 0) continues; the second button, which is the default,
			// or any other result ends the action.
			if(res != 0){
				return;
			}
			
			// 送信時のバージョンとデータベース上のバージョンをチェックする。
			if(checkVersion(newIssue) == false){
				// バージョン相異時は、処理終了
				return;
			}

			// 静的なissueの場合、その編集エディターを閉じる。
			closeIssueEditor(newIssue);
			
			// Saving changes the type to "R", raises the version and fills sendHistory and
			// sendComment, which the next lines use.
			saveIssue(newIssue,issueEditorInput);
			
			//送信したIssueがIssueEditorに表示されている場合、表示を一旦保存済み状態にし、さらにDB上の値と合わせる。
			//新しいコメント、Historyがある場合は、それも含める。
			editorPart.postIssueSave(newIssue);
			editorPart.postCommentHistorySave(sendComment);
			editorPart.postIssueHistorySave(sendHistory);
			
			// 添付ファイルのデータを読み込む。
			AttachmentUtility utility = new AttachmentUtility();
			// Attachment data is read into the issue's attachments so it travels with the sent
			// issue.
			utility.read(newIssue.getAttachments());
			
			// Vote情報を設定する。
			VoteDAOFacade facade = new VoteDAOFacade();
			// Votes are looked up by fingerprint and attached so the sent issue carries them.
			Vote[] votes = facade.get(newIssue.getFingerPrint());
			
	        // 履歴を設定する。
	        newIssue.setIssueHistories(sendHistory);
	        newIssue.setCommentHistories(sendComment);
	        newIssue.setVotes(votes);
			
			// 送信＆通知
			sendIssue(newIssue);
			// Called after sendIssue so sendUserList holds this send's recipients; "R" adds the
			// new version to the notification.
			saveMessage(newIssue,"R"); //$NON-NLS-1$
		
		} catch (Exception e){
			String msg = Messages.getString("SendReleaseIssueAction.8"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
		
	}
	
	/**
	 * 新規追加されたコメント取得し、CommentHistoryを返す。
	 * @param newIssue
	 * @return コメントが無い場合はnull
	 */
	private CommentHistory getNewComment(Issue newIssue){
		// Returns null for a null, empty or whitespace-only comment, e.g. "  "; otherwise the
		// history is stamped with the current time and the project's user name.
		String newComment = editorPart.getNewComment();
		if (newComment != null && !newComment.trim().equals("")){ //$NON-NLS-1$
			// コメントが入力されている場合、コメントを保存する。
			CommentHistory commentHistory = new CommentHistory();
			commentHistory.setDescription(newComment);
			commentHistory.setFingerPrint(newIssue.getFingerPrint());
			commentHistory.setType("R"); //$NON-NLS-1$
			commentHistory.setUpdateDate(System.currentTimeMillis());
			// ProjectConfigからセットする。
			ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
			commentHistory.setUpdateUser(config.getUserName());
			
			return commentHistory;
		  
		} else {
			return null;
		}
	}
	
	
	/**
	 * 静的なissueの編集エディターが開かれていたら閉じる。
	 * @param issue
	 */
	private void closeIssueEditor(Issue issue){
		// For any type other than "D" nothing is closed; for "D" the plugin is asked to close
		// editors for this fingerprint with type "R".
		if("D".equals(issue.getType()) == false){ //$NON-NLS-1$
			return;
		}
		BtsPlugin.getInstance().closeIssueEditor(issue.getFingerPrint(), "R"); //$NON-NLS-1$
	}
	
	
	/**
	 * 送信時のバージョンとデータベース上のバージョンをチェックする。
	 * @param oldIssue 送信しようとしたIssue
	 * @return boolean true なら送信可能
	 */
	private boolean checkVersion(Issue oldIssue){
		
		// 送信しようとするIssueの編集中のバージョンを取得する。
		int myVer = oldIssue.getVersion().intValue();
		// Example: editor version 3 while the database holds 4 gives a warning and false, and run
		// ends without saving.
		if(myVer == 0){
			
			// バージョン0は新規追加Issueなので、チェックしない。
			return true;
			
		} else {
		
			// バージョンがゼロ以外の場合、DB上にデータが存在するので、DBよりバージョンを取得する。
			ModifyIssueFacade facade = new ModifyIssueFacade();
			// Stores latestIssue, which getIssueHistory uses as the base for an unlocked issue;
			// when no record is found the send is allowed.
			latestIssue = facade.getByFingerPrint(oldIssue.getFingerPrint(),"R"); //$NON-NLS-1$
			if(latestIssue == null){
				return true;
			}
			int latestVer = latestIssue.getVersion().intValue();
			if(latestVer != myVer){
				MessageDialog.openWarning(
					BtsPlugin.getInstance().getShell(), 
					Messages.getString("SendReleaseIssueAction.9"), //$NON-NLS-1$
					Messages.getString("SendReleaseIssueAction.10")	//$NON-NLS-1$
					+ Messages.getString("SendReleaseIssueAction.11")	//$NON-NLS-1$
					+ Messages.getString("SendReleaseIssueAction.12")	//$NON-NLS-1$
					);
				return false;
			}
		} 
		return true;
	}
	

	/**
	 * 送信するIssueをDB上に保存する。
	 * @param newIssue
	 * @throws BtsException
	 */
	private void saveIssue(Issue newIssue,IssueMultiPageEditorInput issueEditorInput) throws BtsException{
		// Kept before the type is overwritten with "R", because the existing-issue branch below depends on
		// the original type.
		String typeUpdateBefore = newIssue.getType();
		// The type is set to "R" before saving, so the save and all later steps see a shared
		// issue.
		newIssue.setType("R"); //$NON-NLS-1$
		
		// Version 0 marks a first registration, so creator and creation date are filled only then.
		if(newIssue.getVersion().intValue() == 0){
			// 初登録データならば作成者、作成日をセット
			newIssue.setCreateUser(CurrentProject.getInsance().getProjectConfig().getUserName());
			newIssue.setCreateDate(System.currentTimeMillis());
		}
		// バージョンアップ
		newIssue.setUpdateDate(System.currentTimeMillis());
		// The version goes up by one, e.g. 2 becomes 3, and the saved issue carries the new
		// number.
		newIssue.setVersion(newIssue.getVersion().intValue()+1);
		
		// 添付ファイルのtypeを変更
		Attachment[] attachments = newIssue.getAttachments();
		if (attachments != null){
			for (int i= 0; i < attachments.length; i++){
				// Each attachment takes the issue's fingerprint and type "R", matching the issue
				// it is saved with.
				attachments[i].setFingerPrint(newIssue.getFingerPrint());
				attachments[i].setType("R"); //$NON-NLS-1$
			}
		}

		// IssueHistoryを作成するため、もとのデータをエディター入力から取り出す。
		Issue oldIssue = issueEditorInput.getIssue();
		
		// 新規登録されたコメントを取り出す。
		CommentHistory newComment = getNewComment(newIssue);
		
		// IssueHistoryを取り出す。
		IssueHistory[] histories = getIssueHistory(newIssue,newComment,issueEditorInput);
		
		// editor open時のmodeを取り出す
		int mode = issueEditorInput.getOpenMode();

		// 追加、削除された添付ファイルを取り出す。
		ArrayList oldAttachList = issueEditorInput.getSavedAttachment();
		ArrayList newAttachList = newIssue.getAttachmentList();
		// Compares the attachments saved when the editor opened with the current ones to find
		// those removed.
		Attachment[] deleteList = IssueUtility.getAttachmentDeleteList(oldAttachList,newAttachList);
		
		SendIssueFacade facade = new SendIssueFacade();
		// New-issue mode adds the issue; existing-issue mode updates it according to its type
		// before the change. For any other mode nothing is saved here, but histories are still
		// read from the facade.
		if(mode == IssueMultiPageEditorInput.OPEN_NEW_ISSUE){
			// パターン1： 新規Issue登録
			// oldIssue は無い。
			facade.addIssue(newIssue,histories,newComment);
			
			// localPC内の他editorへの通知
			List listeners = BtsPlugin.getInstance().getListeners();
			// Listeners are told synchronously, in list order, after the database write.
			for(int idx=0;idx<listeners.size();idx++){
				IBtsListener listnener = (IBtsListener)listeners.get(idx);
				listnener.addIssue(newIssue);
			}
			
		} else if(mode == IssueMultiPageEditorInput.OPEN_EXIST_ISSUE){
			if("R".equals(typeUpdateBefore)){ //$NON-NLS-1$
				// パターン2： ロックしているIssue情報更新
				// oldIssueはEditorへの表示状態のissue。
				facade.updateVersion(newIssue,histories,deleteList,newComment);
				
				// localPC内の他editorへの通知
				List listeners = BtsPlugin.getInstance().getListeners();
				for(int idx=0;idx<listeners.size();idx++){
					IBtsListener listnener = (IBtsListener)listeners.get(idx);
					listnener.updateIssue(oldIssue,newIssue);
				}	
				
			} else if ("D".equals(typeUpdateBefore)){ //$NON-NLS-1$
				// パターン3： ロックしていないIssue情報更新
				Issue beforeUpdateReleaseIssue = facade.updateRelease(newIssue,histories,deleteList,newComment);
			
				// localPC内の他editorへの通知
				List listeners = BtsPlugin.getInstance().getListeners();
				for(int idx=0;idx<listeners.size();idx++){
					IBtsListener listnener = (IBtsListener)listeners.get(idx);
					listnener.deleteIssue(oldIssue);
					listnener.updateIssue(beforeUpdateReleaseIssue,newIssue);
				}	
			}
		}
		
		// 変更履歴(sendHistory,sendComment)をインスタンス変数に保存
		sendHistory = facade.getAllHistory();
		sendComment = facade.getAllComment();
		
	}

	
	/**
	 * editorの送信前の状態をオリジナルとして、IssueHistory の配列を作成する。
	 * @param newIssue
	 * @param newComment
	 * @param issueEditorInput
	 * @return
	 */
	private IssueHistory[] getIssueHistory(Issue newIssue, CommentHistory newComment, IssueMultiPageEditorInput issueEditorInput) throws BtsException{

		// issue history 元データ(編集中oldIssue)の状態
		Issue oldIssue = issueEditorInput.getIssue();
		
		// Stays null when no branch matches, for example a nonzero version whose type is neither
		// "R" nor "D".
		IssueHistory[] histories = null;
		if(oldIssue.getVersion().intValue() == 0){
			// パターン1A： 新規Issue登録
			histories = IssueUtility.createInitialHistory(newIssue);
		} else if(oldIssue.getVersion().intValue() != 0 && "R".equals(oldIssue.getType())) { //$NON-NLS-1$
			
			// パターン2： ロックしている Issue情報更新
			ArrayList savedAttachment = issueEditorInput.getSavedAttachment();
			// The attachments saved at open time are put on the old issue so attachment changes
			// compare against the last saved state.
			oldIssue.setAttachmentList(savedAttachment); 
			histories = IssueUtility.createIssueHistory(oldIssue,newIssue,newComment);
			
		} else if (oldIssue.getVersion().intValue() != 0 && "D".equals(oldIssue.getType())){ //$NON-NLS-1$
			// パターン3： ロックしていない Issue情報更新
			histories = IssueUtility.createIssueHistory(latestIssue,newIssue,newComment);
			
		}
		return histories;
	}

	/**
	 * 送信実行
	 */
	protected void sendIssue(Issue issue){
		
		// メールを送信する。
		sendMail(issue);
		
		// Mail is started first on its own thread; the broadcast then blocks in its progress
		// dialog before the recipient dialog opens.
		super.sendIssue(issue);

		ReceiveUserDialog userDialog = new ReceiveUserDialog(this, issue.getTitle());
		userDialog.setClientInfo(sendUserList);
		// Only the first button (index 0) closes the editor.
		int res = userDialog.open();
		
		// OKボタン押下時、Editorを閉じる。
		if(res == 0){
			BtsPlugin.getInstance().closeEditor(editorPart, false);
		}
		
	}
	
	/**
	 * Shows who received the issue in a list under the message; setClientInfo must be called
	 * before open(), because open() builds the custom area from the list then.
	 */
	private static class ReceiveUserDialog extends MessageDialog{
		// 送信先クライアント一覧
		private ArrayList clientList;

		/**
		 * コンストラクター
		 * @param action
		 * @param issueTitle issueタイトル
		 */
		public ReceiveUserDialog(SendReleaseIssueAction action,String issueTitle){
			super(BtsPlugin.getInstance().getShell(),
					Messages.getString("SendReleaseIssueAction.13"), //$NON-NLS-1$
					null,
					Messages.getString("SendReleaseIssueAction.14")+issueTitle+ //$NON-NLS-1$
					Messages.getString("SendReleaseIssueAction.15"), //$NON-NLS-1$
					INFORMATION, new String[] {Messages.getString("SendReleaseIssueAction.16"),Messages.getString("SendReleaseIssueAction.17")}, 0);//$NON-NLS-1$ //$NON-NLS-2$
		}
		

		/**
		 * 送信先クライアント一覧を設定する。
		 * @param clientList クライアント情報
		 */
		public void setClientInfo(ArrayList clientList){
			// Keeps a reference to the caller's list, here sendUserList, rather than a copy.
			this.clientList = clientList;
		}

		protected Control createCustomArea(Composite parent){
			Composite thisArea = new Composite(parent,SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginLeft = 40;
			thisArea.setLayout(gridLayout);
			
			org.eclipse.swt.widgets.List memberList = new org.eclipse.swt.widgets.List(thisArea, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
			// A null or empty list shows a single placeholder line instead.
			if(clientList != null && clientList.size() != 0){
				for(int i=0;i<clientList.size();i++){
					ClientInfo clientInfo = (ClientInfo)clientList.get(i);
					String userName = clientInfo.getClientName();
					// Same width-19 padding as the saved notification, so names line up in the
					// list.
					String address = BTSUtility.rightPad("(" + clientInfo.getClientAddress() + ")",19); //$NON-NLS-1$ //$NON-NLS-2$
					memberList.add(address + userName);
				}
			}else{
				memberList.add(Messages.getString("SendReleaseIssueAction.18"));//$NON-NLS-1$
			}
			
			GridData gridData = new GridData();
			// The list has a fixed 60 by 280 area and scrolls vertically when the names need more
			// room.
			gridData.heightHint = 60;
			gridData.widthHint = 280;
			memberList.setLayoutData(gridData);
			
			Label label = new Label(thisArea, SWT.LEFT);
			label.setText(Messages.getString("SendReleaseIssueAction.19"));//$NON-NLS-1$
			
			return thisArea;
		}
	}
}
