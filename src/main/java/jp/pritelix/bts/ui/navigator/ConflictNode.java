/*
 * Represents the fixed conflict folder, a node with a localized name, an image, a folder sort key
 * and a child counter that callers raise and lower.
 */
package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

public class ConflictNode extends BtsTreeNode
    implements IChildCountNode, ISecondNode {
    private static final Image IMAGE =
        BtsPlugin.getInstance().getImage("conflict_list.gif");

    private static final String TEXT_NAME =
        Messages.getString("ConflictNode.0");

    private static final String SORT_KEY = "003";

    private int childCount = 0;

    public ConflictNode(BtsTreeNode parent) {
        super(parent, TEXT_NAME, IMAGE);
    }

    public String getFolderSortKey() {
        return SORT_KEY;
    }

    public int getChildCount() {
        return this.childCount;
    }

    public void incrementChildCount() {
        this.childCount++;
    }

    /**
     * Reaching zero does not detach this node, unlike a category, and the count can go below zero.
     */
    public void decrementChildCount() {
        this.childCount--;
    }

    /**
     * Only conflict nodes compare by sort key; all share 003, so any two are equal, and because
     * equals defers here, addChild keeps just one of them. Any other object gives -1.
     */
    public int compareTo(Object obj) {
        if (obj instanceof ConflictNode) {
            ISecondNode that = (ISecondNode) obj;

            String thisKey = this.getFolderSortKey();
            String thatKey = that.getFolderSortKey();

            return thisKey.compareTo(thatKey);
        }
        else {
            return -1;
        }
    }
}
