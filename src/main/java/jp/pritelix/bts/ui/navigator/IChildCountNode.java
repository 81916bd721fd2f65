/*
 * Declares the one method through which nodes report their child count.
 */
package jp.pritelix.bts.ui.navigator;

public interface IChildCountNode {
    public int getChildCount();
}
