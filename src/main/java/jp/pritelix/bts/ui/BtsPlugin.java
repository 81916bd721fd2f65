/*
 * Acts as the plugin's singleton activator, whose instance getInstance returns until stop clears
 * it. start builds the listener list from the listener extension point. stop saves the project
 * dialog settings and, if a project is open, runs a Leave command. The UI helpers use getPage or
 * getShell, which rely on the active workbench window, to find the BTS views and to open, look up
 * or close issue editors by fingerprint and type. Failures go through error, which logs and shows
 * a dialog, or through errorlog, which only logs. Project dialog settings are loaded lazily and
 * stored in the plugin state location.
 */
package jp.pritelix.bts.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.command.client.Leave;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditor;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditorInput;
import jp.pritelix.bts.ui.issuelist.IssueListView;
import jp.pritelix.bts.ui.msglist.MessageListView;
import jp.pritelix.bts.ui.navigator.IProjectDialogSettings;
import jp.pritelix.bts.ui.navigator.NavigatorView;
import jp.pritelix.bts.ui.navigator.ProjectDialogSettings;
import jp.pritelix.bts.util.Logging;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BtsPlugin extends AbstractUIPlugin implements Logging {
	
	
	/**
	 * Set by the constructor and cleared at the end of stop, so getInstance returns null before
	 * construction and after shutdown.
	 */
	private static BtsPlugin plugin;

	/**
	 * Extension point id read by computeListeners; the class attribute of each contributed element
	 * names the listener to create.
	 */
	public static final String ID_LISTENER = "jp.pritelix.bts.listeners";
	
	/**
	 * This id and the view and editor ids below are looked up by findView and IDE.openEditor, so
	 * each must equal the id its part is registered under.
	 */
	public static final String ID_VIEW_ISSUELIST = "jp.pritelix.bts.ui.issuelist.issueListView";
	
	public static final String ID_VIEW_MESSAGELIST = "jp.pritelix.bts.ui.msglist.messageListView";

	public static final String ID_VIEW_NAVIGATOR = "jp.pritelix.bts.ui.navigator.navigatorView";

	public static final String ID_EDITOR_ISSUE = "jp.pritelix.bts.ui.editor.issueMultiPageEditor";

	public BtsPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		try {
			super.start(context);

            // Listeners are built only after the superclass start. A CoreException from a bad
            // contribution falls into the catch below, so start reports it and does not throw it.
            computeListeners();

		} catch (Exception e) {
			// The failure goes both to the logger from Logging and, through error, to the plugin
			// log and an error dialog.
			String msg = Messages.getString("BtsPlugin.0");
			logger.fatal(msg, e);
	        error(msg, e);
		}
	}
    
    // Looks the path up inside the bundle first, otherwise treats it as a URL.
    public URL getURL(String filePath) {
        try {
        	Bundle bundle = Platform.getBundle(getBundle().getSymbolicName());
            URL url = FileLocator.find(bundle, new Path(filePath), null);
            // When the bundle has no such entry, the string must be a complete URL. Otherwise the
            // constructor throws, and the catch reports it and returns null.
            if (url == null)
            	url = new URL(filePath);
            return url;
        } catch (Exception e) {
            error(e);
            return null;
        }
    }
    
    public void copy(String src, String dst) {

    	InputStream in = null;
    	FileOutputStream out = null;
    	
        try {
            // A null URL means getURL has already reported the problem, so nothing is copied and
            // dst is not created.
            URL url = getURL(src);
            if (url != null) {
                in = new BufferedInputStream(url.openStream());
                out = new FileOutputStream(dst);
                int c;
                // Copies one byte at a time through the buffered input until read returns -1 at
                // end of stream.
                while ((c = in.read()) != -1) {
                    out.write(c);
                }
            }
        } catch (Exception e) {
            error(e);
        } finally {
            // Each stream is closed in its own try, so a failure while closing the input still
            // lets the output be closed.
            try {
                if (in != null) { in.close(); }
            } catch (IOException e) {
                error(e);
            }
            try {
                if (out != null) { out.close(); }
            } catch (IOException e) {
                error(e);
            }
        }
    }

	public void stop(BundleContext context) throws Exception {
		super.stop(context);


        // Settings are written only if something loaded them during this session; see
        // saveProjectDialogSettings.
        saveProjectDialogSettings();

		CurrentProject current = CurrentProject.getInsance();
		if (current.isOpen()) {
			// While a project is still open, a Leave command built from a new NetworkConfig is
			// executed before the plugin goes away.
			Leave leave = new Leave(new NetworkConfig());
			leave.execute();
		}
		
		plugin = null;
	}
	
	public static BtsPlugin getInstance() {
		return plugin;
	}
	
	/**
	 * The editor and view helpers below all go through this page, so they need an active workbench
	 * window.
	 */
	public IWorkbenchPage getPage() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		return window.getActivePage();
	}

	/**
	 * Raw list shared with callers: getListeners returns this same object, so a caller's changes
	 * alter the registered set. Duplicates are not checked, and a listener added twice keeps two
	 * entries.
	 */
	private List listeners = new ArrayList();

	// Registers the IBtsListener implementations contributed to the listener extension point.
	private void computeListeners() throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(ID_LISTENER);
		
		IExtension[] extensions = extensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				// createExecutableExtension instantiates the class named by the class attribute;
				// objects that are not IBtsListener are dropped without notice.
				Object listener = elements[j].createExecutableExtension("class");
				if (listener instanceof IBtsListener) {
					listeners.add(listener);
				}
			}
		}
	}

	public void addListener(IBtsListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IBtsListener listener) {
		listeners.remove(listener);
	}
	
	public List getListeners() {
		return listeners;
	}

	public ImageDescriptor getImageDescriptor(String path) {
		// Paths are relative to the bundle's icons folder; for example "issue.gif" becomes
		// "icons/issue.gif".
		path = new StringBuffer("icons/").append(path).toString();
		return AbstractUIPlugin.imageDescriptorFromPlugin(getBundle().getSymbolicName(), path);
	}

	public Image getImage(String path) {
		// Each call creates a new Image from the descriptor, and unlike getFont it is not shared
		// through a registry.
		return getImageDescriptor(path).createImage();
	}

	/**
	 * The 10 point font of this style (SWT.NORMAL or SWT.BOLD). The JFace font registry keeps it,
	 * so callers share one font and do not dispose it.
	 */
	public Font getFont(int style) {
		// Style 1 (SWT.BOLD) gives the key jp.pritelix.bts.font.1, so each style is registered
		// once and later calls reuse it.
		String key = "jp.pritelix.bts.font." + style; //$NON-NLS-1$
		FontRegistry registry = JFaceResources.getFontRegistry();
		if (!registry.hasValueFor(key)) {
			registry.put(key, new FontData[] { new FontData("", 10, style) }); //$NON-NLS-1$
		}
		return registry.get(key);
	}

	public Shell getShell() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		return window.getShell();
	}

	public IssueMultiPageEditor getActiveEditor() {
		IEditorPart editor = getPage().getActiveEditor();
		if(editor != null && editor instanceof IssueMultiPageEditor){
			return (IssueMultiPageEditor)editor;
		}
		return null;
	}

	public void openEditor(IssueMultiPageEditorInput input, boolean activate) throws PartInitException {
		// IDE.openEditor reuses an editor already open with an equal input; activate decides
		// whether the editor takes focus.
		IDE.openEditor(getPage(), input, ID_EDITOR_ISSUE, activate);
	}

	public boolean closeEditor(IEditorPart editor, boolean save) {
		return getPage().closeEditor(editor, save);
	}

	public void closeIssueEditor(String fingerprint, String type) {
	    IssueMultiPageEditor[] editor = getIssueEditors();
	    if (editor == null) return;

	    for (int i = 0; i < editor.length; i++) {
    	    // The cast relies on every IssueMultiPageEditor holding an IssueMultiPageEditorInput.
    	    IssueMultiPageEditorInput editorInput = (IssueMultiPageEditorInput) editor[i].getEditorInput();
    	    // Every editor matching both fingerprint and type is closed, not only the first one,
    	    // and unsaved changes are discarded because save is false.
    	    if (fingerprint.equals(editorInput.getIssue().getFingerPrint())
    	    	&& type.equals(editorInput.getIssue().getType())) {
	            closeEditor(editor[i], false);
    	    }
	    }
	}

	public void closeAllIssueEditors() {
	    IssueMultiPageEditor[] editor = getIssueEditors();
	    if (editor == null) return;

	    for (int i = 0; i < editor.length; i++) {
            // Closes without saving, so unsaved edits in any open issue editor are lost.
            closeEditor(editor[i], false);
	    }
	}

	public IssueMultiPageEditor[] getIssueEditors() {
		ArrayList list = new ArrayList();

		IEditorReference[] editorRef = getPage().getEditorReferences();
		for (int i = 0; i < editorRef.length; i++) {
			try {
				// getEditor(false) does not restore editors that have not been created yet; these
				// give null and fail the instanceof test, so they are skipped.
				IEditorPart editorPart = editorRef[i].getEditor(false);
				if (editorPart instanceof IssueMultiPageEditor) {
					list.add(editorPart);
				}
			} catch (Exception e) {
				errorlog(e);
			}
		}
		// Returns an empty array when no issue editor is open.
		return (IssueMultiPageEditor[]) list.toArray(new IssueMultiPageEditor[0]);
	}

	public IssueMultiPageEditor getIssueEditor(String fingerPrint, String type) {
	    IssueMultiPageEditor[] editors = getIssueEditors();
	    if (editors == null) return null;

	    for (int i = 0; i < editors.length; i++) {
	        IssueMultiPageEditorInput editorInput = (IssueMultiPageEditorInput) editors[i].getEditorInput();
	        // Returns the first editor that matches both fingerprint and type, or null when none
	        // does.
	        if (fingerPrint.equals(editorInput.getIssue().getFingerPrint())
	    	    	&& type.equals(editorInput.getIssue().getType())) {
            return editors[i];
	        }
	    }
	    return null;
	}

	public NavigatorView getNavigatorView() {
	    // findView returns null when the view is not open on the page, and the cast passes that
	    // null through.
	    return (NavigatorView) getPage().findView(ID_VIEW_NAVIGATOR);
	}

	public IssueListView getIssueView() {
		return (IssueListView) getPage().findView(ID_VIEW_ISSUELIST);
	}

	public MessageListView getMessageView() {
		return (MessageListView) getPage().findView(ID_VIEW_MESSAGELIST);
	}

	public void error(Throwable ex) {
		error(ex.getMessage(), ex);
	}
    
	/**
	 * Logs to the plugin log, shows a modal error dialog on the active window's shell, then prints
	 * the stack trace.
	 */
	public void error(String msg, Throwable ex) {
		IStatus status = new Status(IStatus.ERROR, getBundle().getSymbolicName(), IStatus.OK, msg, ex);
		getLog().log(status);
		ErrorDialog.openError(getShell(), "ERROR!", Messages.getString("BtsPlugin.1"), status);
		ex.printStackTrace();
	}
    
	public void errorlog(Throwable ex) {
		errorlog(ex.getMessage(), ex);
	}

	/**
	 * Logs the same status and prints the same stack trace as error, but opens no dialog.
	 */
	public void errorlog(String msg, Throwable ex) {
		IStatus status = new Status(IStatus.ERROR, getBundle().getSymbolicName(), IStatus.OK, msg, ex);
		getLog().log(status);
		ex.printStackTrace();
	}
    

    /**
     * The same name is used for the file read and written in the state location and for the
     * default entry inside the bundle.
     */
    private static final String FN_DIALOG_SETTINGS = "project_settings.xml";

    /**
     * Null until first loaded: getProjectDialogSettings loads on demand, and
     * saveProjectDialogSettings writes nothing while it is null.
     */
    private ProjectDialogSettings projectDialogSettings = null;
    
    public IProjectDialogSettings getProjectDialogSettings() {
        if (projectDialogSettings == null) {
            loadProjectDialogSettings();
        }
        return projectDialogSettings;
    }
    
    // Loads the settings from the state location, falling back to the copy bundled with the plugin.
    public void loadProjectDialogSettings() {
        // A new empty object is assigned first, so the field is not left null even when no bundled
        // default exists and the method returns early.
        projectDialogSettings = new ProjectDialogSettings("Workbench");
        String readWritePath = getStateLocation().append(FN_DIALOG_SETTINGS).toOSString();
        File settingsFile = new File(readWritePath);

        if (settingsFile.exists()) {
            try {
                projectDialogSettings.load(readWritePath);
            } catch (IOException e) {
                // A file that fails to load is replaced by empty settings rather than left partly
                // filled.
                projectDialogSettings = new ProjectDialogSettings("Workbench");
            }
        } else {
            Bundle bundle = Platform.getBundle(getBundle().getSymbolicName());
            URL dsURL = FileLocator.find(bundle, new Path(FN_DIALOG_SETTINGS), null);
            if (dsURL == null) return;
            InputStream is = null;
            try {
                is = dsURL.openStream();
                // The bundled default is read as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                projectDialogSettings.load(reader);
    		} catch (IOException e) {
                projectDialogSettings = new ProjectDialogSettings("Workbench");
            } finally {
            	try {
            		if (is != null) is.close();
            	} catch (IOException e) {
            	}
            }
        }
    }

    public void saveProjectDialogSettings() {
        if (projectDialogSettings == null) {
            return;
        }

        try {
            // Always writes to the state location, never into the bundle, so the next load finds
            // this file and prefers it over the bundled default.
            String readWritePath = getStateLocation().append(FN_DIALOG_SETTINGS).toOSString();
            projectDialogSettings.save(readWritePath);
        } catch (IOException e) {
        }
    }
}
