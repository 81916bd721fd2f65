/*
 * Represents the fixed draft folder, a node with a localized name, an image, a folder sort key and
 * a child counter raised and lowered by callers.
 */
package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

public class DraftNode extends BtsTreeNode
    implements IChildCountNode, ISecondNode {
    private static final Image IMAGE =
        BtsPlugin.getInstance().getImage("draft.gif");

    private static final String TEXT_NAME =
        Messages.getString("DraftNode.0");

    private static final String SORT_KEY = "002";

    private int childCount = 0;

    public DraftNode(BtsTreeNode parent) {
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
     * The count is not checked here, so it can drop below zero and the node is never removed.
     */
    public void decrementChildCount() {
        this.childCount--;
    }

    /**
     * Draft nodes compare by their shared key 002 and so are all equal, which also makes them
     * equal for addChild; any other object compares as -1.
     */
    public int compareTo(Object obj) {
        if (obj instanceof DraftNode) {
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
