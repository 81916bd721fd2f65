/*
 * Supplies the BTS perspective's initial layout, but adds no views to it.
 */
package jp.pritelix.bts.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveFactory implements IPerspectiveFactory {


	public void createInitialLayout(IPageLayout layout) {
	}

}
