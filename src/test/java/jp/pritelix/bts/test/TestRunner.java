/*
 * Runs this fragment's JUnit tests inside the started workbench. It finds the *Test.class entries
 * under jp/pritelix/bts in the plug-in's bundle and keeps those named in the bts.tests list, or
 * all of them when that list is empty. It runs them with JUnitCore, printing each start and
 * failure, then writes the tally to stdout and to the bts.result file. Finally it queues the
 * workbench close and exits the JVM 30 seconds later.
 */
package jp.pritelix.bts.test;

import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import jp.pritelix.bts.ui.BtsPlugin;

/**
 * Runs the *Test classes of this fragment (or those named by -Dbts.tests=A,B) once the workbench
 * is up, writes "N passed, N failed" to -Dbts.result and closes the workbench.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		int passed = 0, failed = 0;
		try {
			// The commas make a name match only whole: bts.tests=A,B gives ",A,B,", and an unset
			// property gives ",,", which selects every class.
			String only = "," + System.getProperty("bts.tests", "") + ",";
			List classes = new ArrayList();
			Enumeration e = BtsPlugin.getInstance().getBundle().findEntries("jp/pritelix/bts", "*Test.class", true);
			while (e != null && e.hasMoreElements()) {
				String path = ((URL) e.nextElement()).getPath();
				// Drops the URL prefix and the six characters of ".class":
				// ".../jp/pritelix/bts/ui/BtsPluginTest.class" becomes
				// jp.pritelix.bts.ui.BtsPluginTest.
				String name = path.substring(path.indexOf("jp/pritelix/bts"), path.length() - 6).replace('/', '.');
				if (only.equals(",,") || only.indexOf("," + name.substring(name.lastIndexOf('.') + 1) + ",") >= 0) {
					classes.add(Class.forName(name));
				}
			}
			JUnitCore core = new JUnitCore();
			core.addListener(new RunListener() {
				public void testStarted(Description d) {
					System.out.println("TEST " + d.getDisplayName());
				}
				public void testFailure(Failure f) {
					System.out.println("FAILED " + f.getTestHeader() + "\n" + f.getTrace());
				}
			});
			Result result = core.run((Class[]) classes.toArray(new Class[classes.size()]));
			failed = result.getFailureCount();
			passed = result.getRunCount() - failed;
		} catch (Throwable t) {
			t.printStackTrace();
			// A throw while loading or running adds one failure, so a broken run still reports
			// failed.
			failed++;
		}
		String line = passed + " passed, " + failed + " failed";
		System.out.println(line);
		try {
			FileWriter out = new FileWriter(System.getProperty("bts.result"));
			out.write(line + "\n");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().close();
			}
		});
		// the workbench leaves threads that keep the JVM alive after it closed
		Thread exit = new Thread() {
			public void run() {
				Bts.sleep(30000);
				System.exit(0);
			}
		};
		// As a daemon, this thread does not itself keep the JVM alive.
		exit.setDaemon(true);
		exit.start();
	}
}
