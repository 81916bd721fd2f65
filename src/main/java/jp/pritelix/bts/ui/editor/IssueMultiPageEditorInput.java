/*
 * Editor input carrying one Issue, its null-safe display wrapper, an open mode that tells new
 * issues from existing ones, and a copy of the attachment list taken when the issue was set. The
 * mode decides the tab name and tooltip, and IssueMultiPageEditor also reads it for its title. Two
 * inputs are equal when their issues are equal, which lets the workbench match an already open
 * editor for the same issue.
 */
package jp.pritelix.bts.ui.editor;

import java.util.ArrayList;

import jp.pritelix.bts.data.Issue;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Issueエディタ入力クラス
 */
public class IssueMultiPageEditorInput implements IEditorInput {
	
	// エディタモードは「新規作成」か「既存編集」か
	public static final int OPEN_NEW_ISSUE = 0;		// 新規作成
	public static final int OPEN_EXIST_ISSUE = 1;	// 既存変更
	/**
	 * Stays on new until setOpenMode or resetIssue changes it.
	 */
	private int openMode = OPEN_NEW_ISSUE;
	
	// 画面表示用に整形されたIssueデータ
	private IssueDisplayValue issueDisplayValue = new IssueDisplayValue();
	// Issueデータ
	private Issue issue;
	// エディタが開かれた際の状態を保持するための添付ファイルデータ
	private ArrayList saveAttachment;
	
	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
		// The issue must not be null; its attachment list is shallow-copied as a snapshot, so
		// later changes to the issue's list leave this copy unchanged, and a null list becomes an
		// empty one.
		ArrayList saveAttachment = issue.getAttachmentList();
		if (saveAttachment == null){
			this.saveAttachment = new ArrayList<>();
		} else {
			this.saveAttachment = (ArrayList) saveAttachment.clone();
		}
		
		// The display wrapper points at the same Issue object, so raw and formatted values stay in
		// step.
		issueDisplayValue.setIssue(issue);
	}
	
	/**
	 * 既存Issueとしてモードを切り替え、Issueをセットし直す
	 * 
	 * @param issue issue
	 */
	public void resetIssue(Issue issue){
		this.openMode = OPEN_EXIST_ISSUE;
		setIssue(issue);
	}
	
	public Issue getIssue() {
		return issue;
	}
	public ArrayList getSavedAttachment(){
		return saveAttachment;
	}
	public IssueDisplayValue getIssueDisplayValue() {
		return issueDisplayValue;
	}

	/**
	 * 同一のIssueを持つ入力であれば等しいとみなす
	 */
	public boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		// issue未設定の場合は、常に異なるものとする
		if (issue == null) {
			// With no issue set, an input equals only itself.
			return false;
		}

		if (obj instanceof IssueMultiPageEditorInput) {
			IssueMultiPageEditorInput input = (IssueMultiPageEditorInput) obj;
			return issue.equals(input.getIssue());
		}
		return false;
	}

	/**
	 * equalsと同じく、Issueのキー(fingerPrintとtype)から求める
	 */
	public int hashCode() {
		// With no issue, the identity hash is used, which matches equals accepting only the same
		// object in that case.
		return issue == null ? super.hashCode() : issue.getKey().hashCode();
	}

	/** 
	 * 常にfalseを返す
	 * 
	 * @see IEditorInput#exists()
	 */
	public boolean exists() {
		// Returning false keeps this input out of the workbench's list of recently opened editors.
		return false;
	}

	/** 
	 * アイコンは持たないためnullを返す
	 * 
	 * @see IEditorInput#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/** 
	 * エディタのタイトル表示
	 * 
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	public java.lang.String getName() {
		if(this.openMode == IssueMultiPageEditorInput.OPEN_EXIST_ISSUE){
			// The title comes through the display wrapper, so a null title gives an empty name.
			return issueDisplayValue.getTitle();
		}
		return Messages.getString("IssueMultiPageEditorInput.0"); //$NON-NLS-1$
	}

	/** 
	 * 永続化は行わないためnullを返す
	 * 
	 * @see IEditorInput#getPersistable()
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	/** 
	 * エディタタブのツールチップ表示
	 * 
	 * @see IEditorInput#getToolTipText()
	 */
	public java.lang.String getToolTipText() {
		if(this.openMode == IssueMultiPageEditorInput.OPEN_EXIST_ISSUE){
			// Joins ID and title with a colon, e.g. ID 12 and title Crash give 12:Crash.
			return issueDisplayValue.getDisplayIssueID() + ":" + issueDisplayValue.getTitle(); //$NON-NLS-1$
		}
		return Messages.getString("IssueMultiPageEditorInput.1"); //$NON-NLS-1$

	}

	/** 
	 * アダプタは提供しない
	 * 
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}


}
