/*
 * Saves the active editor's issue as a local draft. The edited copy gets type "D" and the current
 * time as its update date, and its attachments are re-tagged to its fingerprint as drafts. The
 * attachments removed since the last save are also collected. The kind of save is then chosen from
 * the editor input: a shared "R" issue becomes or replaces a draft, a new issue is added as a
 * draft, and anything else updates the existing draft. Each registered listener is told of the add
 * or update, and the editor is then marked as saved.
 */
package jp.pritelix.bts.ui.action;

import java.util.List;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditor;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditorInput;
import jp.pritelix.bts.util.IssueUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;

/**
 * アクティブなエディタのissueを静的なissue(下書き:D)としてローカルに保存する。
 * <ul>
 * <li>新規issue：下書きとして追加</li>
 * <li>下書きissue：下書きを更新</li>
 * <li>共有済みissue：下書きのコピーを作成(既に下書きがあれば置き換え)</li>
 * </ul>
 */
public class SaveIssueAction extends Action implements Logging {

	/**
	 * コンストラクター
	 */
	public SaveIssueAction() {
		setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("save.gif")); //$NON-NLS-1$
		setText(Messages.getString("SaveIssueAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("SaveIssueAction.1")); //$NON-NLS-1$
	}

	/**
	 * 保存する。
	 */
	public void run() {
		try {
			IssueMultiPageEditor editorPart = BtsPlugin.getInstance().getActiveEditor();
			// With no active issue editor there is nothing to save, and the case is only logged at
			// debug level.
			if (editorPart == null) {
				logger.debug(Messages.getString("SaveIssueAction.2")); //$NON-NLS-1$
				return;
			}
			// null means the input was refused, and the editor has shown why.
			Issue newIssue = editorPart.getModifiedIssue();
			if (newIssue == null) {
				return;
			}
			IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput) editorPart.getEditorInput();
			Issue oldIssue = issueEditorInput.getIssue();
			// Kept before the type is overwritten with "D", because it chooses the kind of save.
			String typeBefore = oldIssue.getType();

			newIssue.setType("D"); //$NON-NLS-1$
			newIssue.setUpdateDate(System.currentTimeMillis());

			// 添付ファイルを下書きのものにする。
			Attachment[] attachments = newIssue.getAttachments();
			if (attachments != null) {
				for (int i = 0; i < attachments.length; i++) {
					attachments[i].setFingerPrint(newIssue.getFingerPrint());
					attachments[i].setType("D"); //$NON-NLS-1$
				}
			}

			// 削除された添付ファイルを取り出す。
			Attachment[] deleteList = IssueUtility.getAttachmentDeleteList(
					issueEditorInput.getSavedAttachment(), newIssue.getAttachmentList());

			ModifyIssueFacade facade = new ModifyIssueFacade();
			List listeners = BtsPlugin.getInstance().getListeners();
			// The "R" test comes first, so a shared issue takes this branch before the open mode
			// is checked; the deleted-attachment list is used only when an existing draft is
			// replaced or updated.
			if ("R".equals(typeBefore)) { //$NON-NLS-1$
				// 共有済みissueの下書きを作成する。添付ファイルはコピーする。
				Issue draftIssue = facade.getByFingerPrint(newIssue.getFingerPrint(), "D"); //$NON-NLS-1$
				// With no stored draft, a clone is added and listeners see a new issue. When a
				// draft exists, its editor is closed and the draft is replaced, and listeners swap
				// the old draft for the new one.
				if (draftIssue == null) {
					facade.addCloneIssue(newIssue);
					for (int idx = 0; idx < listeners.size(); idx++) {
						IBtsListener listener = (IBtsListener) listeners.get(idx);
						listener.addIssue(newIssue);
					}
				} else {
					// This editor becomes the draft's editor, so an older editor of the draft is closed.
					BtsPlugin.getInstance().closeIssueEditor(newIssue.getFingerPrint(), "D"); //$NON-NLS-1$
					facade.replaceIssue(newIssue, deleteList);
					for (int idx = 0; idx < listeners.size(); idx++) {
						IBtsListener listener = (IBtsListener) listeners.get(idx);
						listener.updateIssue(draftIssue, newIssue);
					}
				}
			} else if (issueEditorInput.getOpenMode() == IssueMultiPageEditorInput.OPEN_NEW_ISSUE) {
				// 新規issueを下書きとして追加する。
				facade.addNewDraftIssue(newIssue);
				for (int idx = 0; idx < listeners.size(); idx++) {
					IBtsListener listener = (IBtsListener) listeners.get(idx);
					listener.addIssue(newIssue);
				}
			} else {
				// 下書きを更新する。
				facade.updateIssue(newIssue, deleteList);
				// Reached for any issue that is neither shared nor newly opened; listeners get the
				// editor input's issue as the old value.
				for (int idx = 0; idx < listeners.size(); idx++) {
					IBtsListener listener = (IBtsListener) listeners.get(idx);
					listener.updateIssue(oldIssue, newIssue);
				}
			}

			// エディタを保存済み状態にする。
			editorPart.postIssueSave(newIssue);

		} catch (Exception e) {
			String msg = Messages.getString("SaveIssueAction.3"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}
}
