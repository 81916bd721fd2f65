/*
 * Represents a category folder: a node with a fixed image that counts its entries and detaches
 * itself from its parent once the count returns to zero.
 */
package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

public class CategoryNode extends BtsTreeNode implements IChildCountNode {
    private static final Image IMAGE =
        BtsPlugin.getInstance().getImage("category.gif");

    private int childCount = 0;

    public CategoryNode(BtsTreeNode parent, String textName) {
        super(parent, textName, IMAGE);
    }

    /**
     * Matches only another category with the same name, so addChild replaces a same-named
     * category.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CategoryNode) {
            CategoryNode that = (CategoryNode) obj;
            return textName.equals(that.getTextName());
        } else {
            return false;
        }
    }

    public int getChildCount() {
        return this.childCount;
    }

    public void incrementChildCount() {
        this.childCount++;
    }

    /**
     * Counting from 1 to 0 removes this node from its parent, which must then be set; from 0 the
     * count goes to -1 and nothing is removed.
     */
    public void decrementChildCount() {
        this.childCount--;

        if (childCount == 0) {
        	parent.removeChild(this);
        }
    }
}
