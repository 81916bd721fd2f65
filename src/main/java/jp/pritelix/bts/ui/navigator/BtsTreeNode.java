/*
 * Holds one node of the navigator tree: a display name, an image, a parent link and an ordered
 * list of children. Child lookup, replacement and removal go through equals, which defers to
 * compareTo, so two nodes with the same text name count as the same child unless a subclass
 * changes the comparison.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class BtsTreeNode implements Comparable {
	protected String textName = "";
	protected Image image = null;
	protected BtsTreeNode parent = null;
	protected List children = new ArrayList();

	public BtsTreeNode() {
	}

	public BtsTreeNode(BtsTreeNode parent, String textName, Image image) {
		this.parent = parent;
		this.textName = textName;
		this.image = image;
	}

	public BtsTreeNode getParent() {
		return parent;
	}

	public boolean hasChildren() {
		if (children.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Removes any equal child before appending, so a same-named node is replaced and moved to the
	 * end instead of duplicated; updateChild does exactly the same.
	 */
	public void addChild(BtsTreeNode treeNode) {
		if (children.contains(treeNode)) {
			children.remove(treeNode);
		}
		children.add(treeNode);
	}

	public void updateChild(BtsTreeNode treeNode) {
		if (children.contains(treeNode)) {
			children.remove(treeNode);
		}
		children.add(treeNode);
	}

	public void removeChild(BtsTreeNode node) {
		children.remove(node);
	}

	public boolean contains(BtsTreeNode node) {
		return children.contains(node);
	}

	/**
	 * Returns the list itself, so a caller's changes alter this node's children.
	 */
	public List getChildren() {
		return children;
	}

	/**
	 * Scans in order and returns the first child whose key matches, or null when none does or
	 * there are no children.
	 */
	public BtsTreeNode getChild(String key) {
		BtsTreeNode child = null;
		for (int idx = 0; idx < children.size(); idx++) {
			child = (BtsTreeNode) children.get(idx);
			if (child.getNodeKey().equals(key)) {
				return child;
			}
		}
		return null;
	}

	public String getTextName() {
		return textName;
	}

	public void setTextName(String textName) {
		this.textName = textName;
	}

	public Image getImage() {
		return image;
	}

	public String getNodeKey() {
		return textName;
	}

	/**
	 * Orders by text name; a null argument sorts before this node, and a non-node argument fails
	 * the cast.
	 */
	public int compareTo(Object obj) {
		if (obj == null) {
			return 1;
		}

		BtsTreeNode that = (BtsTreeNode) obj;

		String thisKey = getTextName();
		String thatKey = that.getTextName();

		return thisKey.compareTo(thatKey);
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else {
			if (compareTo(obj) == 0) {
				return true;
			} else {
				return false;
			}
		}
	}
}
