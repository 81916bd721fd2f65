package jp.pritelix.bts.test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.DatabaseInitializer;
import jp.pritelix.bts.ui.action.CloseProjectAction;
import jp.pritelix.bts.ui.action.OpenProjectAction;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.ui.navigator.ProjectConfigManager;
import jp.pritelix.bts.ui.navigator.TreeHelper;
import jp.pritelix.bts.util.BTSUtility;

/**
 * What the tests share: the UI thread, dialogs answered without a person, and a project made
 * and opened as the Navigator does it.
 */
public class Bts {

	/**
	 * Synchronized because the answering loop adds texts on the UI thread while the test thread
	 * reads and clears them.
	 */
	private static final List answered = Collections.synchronizedList(new ArrayList());

	/**
	 * Written by the test thread and read by the loop on the UI thread. Null means dialogs are not
	 * answered, and the loop ends at its next tick.
	 */
	private static volatile Boolean answer = null;

	/** Runs r on the UI thread and waits; rethrows what r threw. */
	public static void ui(final Runnable r) {
		// The array carries r's failure out of the inner Runnable; syncExec returns only after r
		// has run.
		final Throwable[] thrown = new Throwable[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		});
		// Unchecked throwables are rethrown as they are, so an AssertionError thrown inside r
		// fails the test as itself. Checked ones are wrapped.
		if (thrown[0] instanceof RuntimeException) throw (RuntimeException) thrown[0];
		if (thrown[0] instanceof Error) throw (Error) thrown[0];
		if (thrown[0] != null) throw new RuntimeException(thrown[0]);
	}

	/** Runs r on the UI thread without waiting, for an action that opens a modal dialog. */
	public static void uiAsync(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	/**
	 * An interrupt is ignored and only ends the sleep early.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The newest open dialog (a JFace window that is not a workbench window), or null after ms. */
	public static Shell waitDialog(long ms) {
		// Looks every 100 ms, each time on the UI thread, where shells may be read. A ms of 0
		// returns null without looking once.
		long end = System.currentTimeMillis() + ms;
		final Shell[] found = new Shell[1];
		while (found[0] == null && System.currentTimeMillis() < end) {
			sleep(100);
			ui(new Runnable() {
				public void run() {
					found[0] = dialogShell(false);
				}
			});
		}
		return found[0];
	}

	private static Shell dialogShell(boolean messageOnly) {
		Shell[] shells = Display.getDefault().getShells();
		// Searched from the end of the array, so the last matching shell wins.
		for (int i = shells.length - 1; i >= 0; i--) {
			// A shell made by JFace holds its Window as data. Workbench windows are skipped so the
			// main window never counts as a dialog.
			Object data = shells[i].getData();
			if (!shells[i].isDisposed() && shells[i].isVisible() && data instanceof Window
					&& !(data instanceof IWorkbenchWindow)
					&& (!messageOnly || data instanceof IconAndMessageDialog)) {
				return shells[i];
			}
		}
		return null;
	}

	/** Presses the button of the shell whose label is text (mnemonics ignored). */
	public static void press(final Shell shell, final String text) {
		ui(new Runnable() {
			public void run() {
				Button b = findButton(shell, text);
				if (b == null) throw new AssertionError("no button " + text);
				click(b);
			}
		});
	}

	private static void click(Button b) {
		// Fires the Selection listeners directly with an empty event. The button is not pressed
		// through the platform.
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static Button findButton(Composite parent, String text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Every '&' is removed before comparing, so "Yes" matches "&Yes".
			if (children[i] instanceof Button && text.equals(((Button) children[i]).getText().replaceAll("&", ""))) {
				return (Button) children[i];
			}
			if (children[i] instanceof Composite) {
				Button b = findButton((Composite) children[i], text);
				if (b != null) return b;
			}
		}
		return null;
	}

	private static void texts(Composite parent, StringBuffer buf) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Each label's text is appended after a space.
			if (children[i] instanceof Label) buf.append(' ').append(((Label) children[i]).getText());
			if (children[i] instanceof Composite) texts((Composite) children[i], buf);
		}
	}

	/**
	 * From now on each message dialog (information, error, question, confirmation) is answered:
	 * yes presses its default button, no its other one. Their texts are kept for answered().
	 */
	public static void answer(boolean yes) {
		// Only the first call after a stop starts the loop. Later calls only change the answer the
		// running loop reads.
		boolean start = answer == null;
		answer = Boolean.valueOf(yes);
		if (start) {
			uiAsync(new Runnable() {
				public void run() {
					// After stopAnswer the loop ends here and is not scheduled again.
					if (answer == null) return;
					// True limits this to IconAndMessageDialog, so vote and progress dialogs are
					// left to the test.
					Shell shell = dialogShell(true);
					if (shell != null) {
						StringBuffer buf = new StringBuffer(shell.getText());
						texts(shell, buf);
						answered.add(buf.toString());
						Button b = shell.getDefaultButton();
						// For no, the first other push button is pressed. If there is none, the
						// default button is pressed anyway. With no default button, the shell is
						// closed.
						if (!answer.booleanValue()) {
							Button other = otherButton(shell, b);
							if (other != null) b = other;
						}
						if (b != null) click(b); else shell.close();
					}
					// Runs again in 100 ms. Timers also run inside a modal dialog's event loop, so
					// the dialog that blocks an action can still be answered.
					Display.getDefault().timerExec(100, this);
				}
			});
		}
	}

	private static Button otherButton(Composite parent, Button not) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Only push buttons count, so check boxes and radio buttons are never chosen.
			if (children[i] instanceof Button && children[i] != not && (children[i].getStyle() & SWT.PUSH) != 0) {
				return (Button) children[i];
			}
			if (children[i] instanceof Composite) {
				Button b = otherButton((Composite) children[i], not);
				if (b != null) return b;
			}
		}
		return null;
	}

	public static void stopAnswer() {
		answer = null;
	}

	public static List answered() {
		return answered;
	}

	public static void clearAnswered() {
		answered.clear();
	}

	/** A new project as the project dialog makes it: settings saved, tree node, databases. */
	public static ProjectConfig newProject(final String name) {
		final ProjectConfig config = new ProjectConfig();
		config.setProjectName(name);
		config.setSsid(name);
		config.setUserName("tester");
		config.setCategory("Bug,Request");
		config.setPriority("High,Low");
		config.setAssigned("tester");
		config.setVote("5");
		config.setUntilDeadLine("3");
		config.setPort(String.valueOf(4344));
		ProjectConfigManager.save(config);
		ui(new Runnable() {
			public void run() {
				TreeHelper.addProjectNode(name, name);
			}
		});
		// Files left from an earlier run are deleted so the databases start empty. Subdirectories
		// stay, since delete fails on a non-empty one.
		File dir = new File(BTSUtility.getBaseDir(name));
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		// Made on the first run, when listFiles gave null.
		dir.mkdirs();
		DatabaseInitializer.Initialize(name);
		return config;
	}

	/** newProject, then OpenProjectAction for it, after closing the project open before. */
	public static ProjectConfig openProject(String name) {
		// Closed first, so only one project is ever current.
		if (CurrentProject.getInsance().isOpen()) closeProject();
		ProjectConfig config = newProject(name);
		final OpenProjectAction open = new OpenProjectAction();
		open.setSSID(name);
		ui(new Runnable() {
			public void run() {
				open.run();
			}
		});
		return config;
	}

	/** CloseProjectAction for the current project. */
	public static void closeProject() {
		final CloseProjectAction close = new CloseProjectAction();
		// Requires an open project; getProjectConfig is read without a check.
		close.setSSID(CurrentProject.getInsance().getProjectConfig().getSsid());
		ui(new Runnable() {
			public void run() {
				close.run();
			}
		});
	}

	/** A released issue's list of one attachment: a new file holding text, as the editor adds it. */
	public static ArrayList attachment(Issue issue, String text) throws Exception {
		// A new directory for each call, so the fixed name "note.txt" never collides.
		File file = new File(Files.createTempDirectory("bts").toFile(), "note.txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		Attachment attachment = new Attachment();
		attachment.setFingerPrint(issue.getFingerPrint());
		attachment.setType("R");
		attachment.setRealPath(file.getPath());
		attachment.setDisplayName(file.getName());
		attachment.setRegisted(false);
		ArrayList list = new ArrayList();
		list.add(attachment);
		return list;
	}

	/** The workbench window, for tests of the views. */
	public static IWorkbenchWindow window() {
		final IWorkbenchWindow[] w = new IWorkbenchWindow[1];
		ui(new Runnable() {
			public void run() {
				// Assumes one workbench window and takes the first.
				w[0] = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
		});
		return w[0];
	}
}
