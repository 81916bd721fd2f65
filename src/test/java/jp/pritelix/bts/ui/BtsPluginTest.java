/*
 * Checks that the plug-in has started. On the UI thread, the active page must show its perspective
 * with the navigator, issue list and message list views, and the plug-in must hold its issue and
 * message views. Its listener extension point must also be registered.
 */
package jp.pritelix.bts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Test;

import jp.pritelix.bts.test.Bts;

public class BtsPluginTest {

	/** The start: the plug-in runs, its perspective is open with the three views. */
	@Test
	public void perspectiveOpensWithItsViews() {
		Bts.ui(new Runnable() {
			public void run() {
				IWorkbenchPage page = Bts.window().getActivePage();
				assertEquals("jp.pritelix.bts.ui.perspective", page.getPerspective().getId());
				assertNotNull(page.findView(BtsPlugin.ID_VIEW_NAVIGATOR));
				assertNotNull(page.findView(BtsPlugin.ID_VIEW_ISSUELIST));
				assertNotNull(page.findView(BtsPlugin.ID_VIEW_MESSAGELIST));
				assertNotNull(BtsPlugin.getInstance().getIssueView());
				assertNotNull(BtsPlugin.getInstance().getMessageView());
			}
		});
		assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(BtsPlugin.ID_LISTENER));
	}
}
