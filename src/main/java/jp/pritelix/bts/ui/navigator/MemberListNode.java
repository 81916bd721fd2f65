/*
 * Represents the member-list folder in the navigator tree, with a fixed icon, a localized label
 * and the sort key "005".
 */
package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

/**
 * メンバーリストを表すノードです。
 * 
 */
public class MemberListNode extends BtsTreeNode implements IChildCountNode,ISecondNode,IFolderNode {
	
	/** このノードに使用するアイコンです。 */
	private static final Image IMAGE = BtsPlugin.getInstance().getImage("member_list.gif");
	
	/** このノードに使用するテキストです。 */
	public static final String TEXT_NAME = Messages.getString("MemberListNode.0");
	
	/** ソートキー */
	private static final String SORT_KEY = "005";
	
	/**
	 * 新しく生成された <code>MemberListNode</code>のインスタンスを初期化します。
	 * 
	 * @param parent 親ノード
	 */
	public MemberListNode(BtsTreeNode parent) {
		super(parent, TEXT_NAME, IMAGE);
	}
	
	/**
	 * 
	 * @see jp.pritelix.bts.ui.navigator.ISecondNode#getFolderSortKey()
	 */
	public String getFolderSortKey(){
		return SORT_KEY;
	}
	
	/**
	 * このノードの子ノードの数を返します。
	 * 
	 * @return 子ノードの数
	 */
	public int getChildCount() {
		// Counts the children held in the inherited list.
		return children.size();
	}

	/**
	 * Against another MemberListNode both keys are "005", so the result is 0. Any other object
	 * yields -1, which places this node first.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof MemberListNode) {
			// 同種
			ISecondNode that = (ISecondNode) obj;
			String thisKey = getFolderSortKey();
			String thatKey = that.getFolderSortKey();
			return thisKey.compareTo(thatKey);
		} else {
			return -1;
		}
	}
}
