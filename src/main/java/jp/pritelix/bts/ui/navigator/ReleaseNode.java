package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

/**
 * リリース済みの課題を表すフォルダノードです。子ノードはカテゴリノードです。
 * 
 */
public class ReleaseNode extends BtsTreeNode implements IChildCountNode, ISecondNode, IFolderNode {

	/** このノードに使用するアイコンです。 */
	private static final Image IMAGE = BtsPlugin.getInstance().getImage("release.gif"); //$NON-NLS-1$

	/** このノードに使用するテキストです。 */
	private static final String TEXT_NAME = Messages.getString("ReleaseNode.0"); //$NON-NLS-1$

	/**
	 * Sorts before the draft ("002"), conflict ("003"), garbage ("004") and member list ("005")
	 * folders.
	 */
	private static final String SORT_KEY = "001"; //$NON-NLS-1$

	/**
	 * 新しく生成された <code>ReleaseNode</code>のインスタンスを初期化します。
	 * 
	 * @param parent 親ノード(プロジェクトノード)
	 */
	public ReleaseNode(BtsTreeNode parent) {
		super(parent, TEXT_NAME, IMAGE);
	}

	/**
	 * @see jp.pritelix.bts.ui.navigator.ISecondNode#getFolderSortKey()
	 */
	public String getFolderSortKey() {
		return SORT_KEY;
	}

	/**
	 * リリース済みの課題の数、すなわち各カテゴリの課題数の合計を返します。
	 * 
	 * @return 課題の数
	 */
	public int getChildCount() {
		int count = 0;
		for (int idx = 0; idx < children.size(); idx++) {
			// Every child must implement IChildCountNode, or the cast throws ClassCastException;
			// with no categories the count is 0.
			count += ((IChildCountNode) children.get(idx)).getChildCount();
		}
		return count;
	}

	/**
	 * 指定した名前のカテゴリノードを返します。
	 * 
	 * @param category カテゴリ名
	 * @return カテゴリノード、ない場合 null
	 */
	public CategoryNode getCategoryNode(String category) {
		// A category node's key is its text; a null category matches no node, so the caller
		// creates one.
		return (CategoryNode) getChild(category);
	}

	/**
	 * Only another ReleaseNode is compared by its sort key; any other object makes this node sort
	 * first.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof ReleaseNode) {
			ISecondNode that = (ISecondNode) obj;
			// The keys compare as text, so "001" sorts before "002"; this matches numeric order
			// only while every key keeps three digits.
			return getFolderSortKey().compareTo(that.getFolderSortKey());
		} else {
			return -1;
		}
	}
}
