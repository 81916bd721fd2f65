/*
 * Builds an input for the multi-page issue editor and opens that editor in one of three modes,
 * which the constructor fixes along with the label, tooltip and image. For the new-issue modes,
 * run creates an Issue with version 0, type "D", opened status and an empty attachment list, and
 * the category mode also copies in the value from setCategory. For the existing-issue mode, run
 * looks the issue up by the fingerprint and type set through setIssue or setIssueKeys, so one of
 * those must be called first. If the issue is not found, an information dialog is shown instead of
 * the editor, and any exception is logged as fatal and reported through the plugin.
 */
package jp.pritelix.bts.ui.action;

import java.util.ArrayList;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditorInput;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 課題編集画面を開くアクション
 * <p>
 * 新規課題追加、既存課題の編集のために使用される。
 * モードにより編集画面の初期値が異なるため注意
 *
 */
public class OpenIssueAction extends Action implements Logging {

	/** モード:既存課題を開くイメージ */
	private final static ImageDescriptor EXIST_ISSUE = BtsPlugin.getInstance().getImageDescriptor("issue.gif");
	/** モード:新規課題課題追加のイメージ */
	private final static ImageDescriptor NEW_ISSUE = BtsPlugin.getInstance().getImageDescriptor("issue_new.gif");
	private final static ImageDescriptor NEW_ISSUE_DISABLE = BtsPlugin.getInstance().getImageDescriptor("issue_new_disable.gif");


	/** 新しい課題として開く */
	public final static int OPEN_NEW_ISSUE = 0;
	/** 課題リスト上で選択された課題を編集可能な状態で開く */
	public final static int OPEN_EXIST_ISSUE = 1;
	/** 指定されたカテゴリに所属した新しい課題として開く */
	public final static int OPEN_CATEGORY_ISSUE = 2;

	/** モード(デフォルトは「新しい課題として開く」) */
	private int mode = OPEN_NEW_ISSUE;

	/** オプション値:新しい課題を追加するときに設定されたカテゴリー */
	private String category = "";

	/** オプション値:課題を開くときに設定された指紋 */
	private String fingerPrint = "";
	/** オプション値:課題を開くときに設定された課題タイプ */
	private String type = "";

	/**
	 * デフォルトコンストラクタ
	 */
	public OpenIssueAction() {
		// Delegates to the mode constructor so that a default instance gets the new-issue label
		// and both new-issue images.
		this(OPEN_NEW_ISSUE);
	}

	/**
	 * @param mode モードの設定値
	 */
	public OpenIssueAction(int mode) {
		this.mode = mode;
		// A mode value other than 0, 1 or 2 matches no branch and leaves the text, tooltip and
		// images unset.
		if(mode == OPEN_NEW_ISSUE) {
			this.setText(Messages.getString("OpenIssueAction.0")); //$NON-NLS-1$
			this.setToolTipText(Messages.getString("OpenIssueAction.1")); //$NON-NLS-1$
			this.setImageDescriptor(NEW_ISSUE);
			this.setDisabledImageDescriptor(NEW_ISSUE_DISABLE);
		} else if(mode == OPEN_EXIST_ISSUE) {
			this.setText(Messages.getString("OpenIssueAction.2")); //$NON-NLS-1$
			this.setToolTipText(Messages.getString("OpenIssueAction.3")); //$NON-NLS-1$
			this.setImageDescriptor(EXIST_ISSUE);
		} else if (mode == OPEN_CATEGORY_ISSUE) {
			this.setText(Messages.getString("OpenIssueAction.4")); //$NON-NLS-1$
			this.setToolTipText(Messages.getString("OpenIssueAction.5")); //$NON-NLS-1$
			this.setImageDescriptor(NEW_ISSUE);
		}
	}


	/**
	 * 課題編集画面を開く
	 */
	public void run() {

		try {

			IssueMultiPageEditorInput input = new IssueMultiPageEditorInput();

			// For example, the default mode 0 takes this branch and opens a blank issue with
			// version 0, type "D" and OPENED status.
			if(mode == OPEN_NEW_ISSUE) {
				Issue openIssue = new Issue();
				openIssue.setVersion(0);
				openIssue.setType("D");
				openIssue.setStatus(IssueStatus.OPENED_VALUE);
				openIssue.setAttachmentList(new ArrayList<>());
				input.setIssue(openIssue);
				input.setOpenMode(IssueMultiPageEditorInput.OPEN_NEW_ISSUE);
			} else if(mode == OPEN_EXIST_ISSUE) {
				ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();
				// Looks the issue up again by its key pair, so the editor shows the stored data
				// and not the object that was passed to setIssue.
				Issue openIssue = issueModifyFacade.getByFingerPrint(fingerPrint, type);
				if(openIssue == null) {
					// 課題が削除されて見つからない場合（エラーではなく通常の場合）
					MessageDialog.openInformation(BtsPlugin.getInstance().getShell(),
							"Infomation", new StringBuffer(Messages.getString("OpenIssueAction.6")).append(Messages.getString("OpenIssueAction.7")).append(Messages.getString("OpenIssueAction.8")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
					// Returning here skips openEditor, so nothing is opened for an issue that is
					// no longer stored.
					return;
				}
				input.setIssue(openIssue);
				// Only this branch opens in existing-issue mode; both new-issue branches open in new-issue mode.
				input.setOpenMode(IssueMultiPageEditorInput.OPEN_EXIST_ISSUE);
			} else if(mode == OPEN_CATEGORY_ISSUE) {
				// Builds the same initial issue as mode 0, but also sets the category given
				// through setCategory, which is "" if it was never set.
				Issue openIssue = new Issue();
				openIssue.setVersion(0);
				openIssue.setType("D");
				openIssue.setStatus(IssueStatus.OPENED_VALUE);
				openIssue.setCategory(category);
				openIssue.setAttachmentList(new ArrayList<>());
				input.setIssue(openIssue);
				input.setOpenMode(IssueMultiPageEditorInput.OPEN_NEW_ISSUE);
			}

			// Reached by every branch that does not return early, each with the issue and open
			// mode already set on the input.
			BtsPlugin.getInstance().openEditor(input, true);
		}
		catch(Exception e) {
			// Catches failures from the lookup and from opening the editor, so an error is logged
			// and shown instead of escaping the action.
			String msg = Messages.getString("OpenIssueAction.9"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}

	}

	/**
	 * カテゴリーを設定する
	 * @param category カテゴリー
	 */
	public void setCategory(String category) {
		// Only run in OPEN_CATEGORY_ISSUE mode reads this value.
		this.category = category;
	}


	/**
	 * 課題データより編集対象課題を特定するkeyを設定する
	 * @param issue 編集対象課題
	 */
	public void setIssue(Issue issue) {
		// The issue must not be null, and only its two key values are kept.
		this.fingerPrint = issue.getFingerPrint();
		this.type = issue.getType();
	}


	/**
	 * 編集対象課題を特定するkeyとしてfingerPrintとtypeを設定する
	 * <p>
	 * <code>setCategory</code>メソッドと同時に設定すると動作は保証されない。
	 * @param fingerPrint fingerPrint
	 * @param type 課題タイプ
	 */
	public void setIssueKeys(String fingerPrint, String type) {
		// Overwrites any keys stored by setIssue, so the last call before run wins.
		this.fingerPrint = fingerPrint;
		this.type = type;
	}


}
