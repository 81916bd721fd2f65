/*
 * Lets a view report an item count and expose its table viewer.
 */
package jp.pritelix.bts.ui;

import org.eclipse.jface.viewers.TableViewer;

public interface IBtsViewPart {

	void updateDescription(int length);

	TableViewer getViewer();
}
