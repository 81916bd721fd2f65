/*
 * Declares the folder sort key; the shown folders return fixed three-digit strings.
 */
package jp.pritelix.bts.ui.navigator;

public interface ISecondNode {

	String getFolderSortKey();
}
