/*
 * Declares an empty interface; implementing it adds no methods.
 */
package jp.pritelix.bts.ui.navigator;

public interface IFolderNode {
}
