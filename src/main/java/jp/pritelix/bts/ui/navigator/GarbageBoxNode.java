/*
 * Represents the fixed garbage box folder, a node with a localized name, an image, a folder sort
 * key and a child counter raised and lowered by callers.
 */
package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

public class GarbageBoxNode extends BtsTreeNode
    implements IChildCountNode, ISecondNode {
    private static final Image IMAGE =
        BtsPlugin.getInstance().getImage("garbage.gif");

    private static final String TEXT_NAME =
        Messages.getString("GarbageBoxNode.0");

    private static final String SORT_KEY = "004";

    private int childCount = 0;

    public GarbageBoxNode(BtsTreeNode parent) {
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
     * Unlike a category, this node stays in its parent at zero, and the count may go negative.
     */
    public void decrementChildCount() {
        this.childCount--;
    }
    
    /**
     * Garbage box nodes compare by their shared key 004, so any two are equal, including in
     * addChild and equals; any other object gives -1.
     */
    public int compareTo(Object obj) {
        if (obj instanceof GarbageBoxNode) {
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
