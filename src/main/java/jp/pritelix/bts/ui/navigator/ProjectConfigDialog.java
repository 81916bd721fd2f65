/*
 * Builds a four-tab form for creating a project configuration, or for editing one looaded by ssid,
 * and on OK turns the form back into a ProjectConfig and applies it. The constructors fix
 * oldConfig, and that one field decides the mode everywhere: whether fields are prefilled, whether
 * the ssid is locked, which validators run, and whether saving creates or modifies. During
 * construction the tab builders call the area builders, which create widgets into shared fields.
 * Listeners on those widgets toggle which dependent fields can be edited, then call okEnabled,
 * which re-runs validation and is the only place that can enable the OK button. okPressed runs
 * save, then updates the current project, then refreshes the navigator tree, and for a new project
 * it prepares the project directory and database before the dialog closes.
 */
package jp.pritelix.bts.ui.navigator;

import java.io.File;

import jp.pritelix.bts.command.client.Join;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.facade.DatabaseInitializer;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for creating a new project or modifying an existing one.
 *
 */
public class ProjectConfigDialog extends TitleAreaDialog implements Logging {
	/**
	 * General tab
	 */
	public final static int TAB_INDEX_GENERAL = 0;
	/**
	 * Synchronization tab
	 */
	public final static int TAB_INDEX_SYNC = 1;
	/**
	 * Issue tab
	 */
	public final static int TAB_INDEX_ISSUE = 2;
	/**
	 * Mail tab
	 */
	public final static int TAB_INDEX_MAIL = 3;

	/**
	 * The tab selected once the folder is built. It indexes tabs in creation order, so
	 * createDialogArea must keep creating them as General, Sync, Issue, Mail to match the
	 * TAB_INDEX constants, for example TAB_INDEX_ISSUE = 2 selects the third tab created.
	 */
	private int tabIndex = TAB_INDEX_GENERAL;

	/**
	 * Public constructor.
	 * 
	 * @param parentShell
	 * 
	 * @param ssid
	 */
	public ProjectConfigDialog(Shell parentShell, String ssid) {
		super(parentShell);
		// The configuration is looked up before any widget exists, because every area builder
		// reads oldConfig to prefill its fields. If the lookup yields null, the dialog behaves
		// exactly as in create mode.
		oldConfig = ProjectConfigManager.getProjectConfig(ssid);
	}

	/**
	 * Public constructor.
	 * 
	 * @param parentShell
	 * @param ssid
	 * @param openTabIndex
	 */
	public ProjectConfigDialog(Shell parentShell, String ssid, int openTabIndex) {
		super(parentShell);
		oldConfig = ProjectConfigManager.getProjectConfig(ssid);
		// The index is passed straight to the tab folder's setSelection in createDialogArea; it is
		// not range-checked here.
		this.tabIndex = openTabIndex;
	}

	/**
	 * Public constructor.
	 * 
	 * @param parentShell
	 */
	public ProjectConfigDialog(Shell parentShell) {
		// Leaves oldConfig null, so this constructor always opens the dialog in create mode on the
		// General tab.
		super(parentShell);
	}

	/**
	 * configureShell
	 * 
	 * @param newShell
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The shell title is the same in both modes; only the title-area text set in
		// createDialogArea differs.
		newShell.setText(Messages.getString("ProjectConfigDialog.0"));
		// Binds the help context ID to the shell so the workbench help system can show context
		// help for this dialog.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell,
				"jp.pritelix.bts.help.projectContext");
	}

	/**
	 * Create dialog area
	 * 
	 * @param parent
	 * @return
	 */
	protected Control createDialogArea(Composite parent) {
		// The superclass supplies the composite that holds the whole dialog area. The tab folder
		// is added to it, and it is returned even if building the tabs fails.
		Composite composite = (Composite) super.createDialogArea(parent);
		// Any exception from building the tabs is logged as fatal and reported through the plugin.
		// The dialog still opens with whatever widgets were created before the failure.
		try {
			// Must run before the tab builders, because the area builders pass the GridData fields
			// it creates to setLayoutData.
			createCommonLayout();
			// Set the message
			if (oldConfig == null) {
				// A null oldConfig means create mode, so the create-mode title and message are
				// shown. The else branch shows the edit-mode ones.
				setTitle(Messages.getString("ProjectConfigDialog.1")); //$NON-NLS-1$
				setMessage(Messages.getString("ProjectConfigDialog.2")); //$NON-NLS-1$
			} else {
				setTitle(Messages.getString("ProjectConfigDialog.3")); //$NON-NLS-1$
				setMessage(Messages.getString("ProjectConfigDialog.4")); //$NON-NLS-1$
			}

			setTitleImage(BtsPlugin.getInstance().getImage("butterfly.gif"));

			// The folder fills the dialog area in both directions, so the tabs grow with the
			// dialog.
			TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
			tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

			// Create tab
			createGeneraTab(tabFolder);
			// The tabs are built in the order General, Sync, Issue, Mail, which matches the
			// TAB_INDEX constants used by tabIndex.
			createSyncTab(tabFolder);
			createIssueTab(tabFolder);
			createMailTab(tabFolder);
			// Called only after all four tabs exist, so any of the four constant indices refers to
			// a real tab.
			tabFolder.setSelection(this.tabIndex);

		} catch (Exception e) {
			String msg = Messages.getString("ProjectConfigDialog.5");
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}

		return composite;
	}

	/** Large text field size */
	private GridData textSizeL;
	/** Small text field size */
	private GridData textSizeSS;
	/** Medium size label */
	private GridData labelSizeM;
	/** Small size label */
	private GridData labelSizeS;

	/**
	 * The widths are pixel hints: 290 for long text fields, 30 for short numeric fields, and 70
	 * and 60 for labels. Each GridData object is passed to several controls by reference, so
	 * changing one of them here changes every control that uses it.
	 */
	private void createCommonLayout() {
		// create layout
		this.textSizeL = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		this.textSizeL.widthHint = 290;

		this.textSizeSS = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		this.textSizeSS.widthHint = 30;

		this.labelSizeM = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		this.labelSizeM.widthHint = 70;

		this.labelSizeS = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		this.labelSizeS.widthHint = 60;
	}

	/**
	 * Holds the project name. save reads it, and okEnabled validates it in both modes.
	 */
	private Text projectNameTxt;
	private Text userNameTxt;
	/**
	 * Holds the ssid. When the dialog is in edit mode the field is prefilled and disabled.
	 */
	private Text ssidTxt;

	/**
	 * General tab create
	 * 
	 * @param tabFolder
	 * @throws Exception
	 */
	private void createGeneraTab(TabFolder tabFolder) throws Exception {
		// Each tab builder follows the same pattern: create a TabItem, build a Composite that is a
		// child of the folder, fill it with areas stacked in a one-column GridLayout, then attach
		// the Composite with setControl.
		TabItem tab = new TabItem(tabFolder, SWT.NONE);
		tab.setText(Messages.getString("ProjectConfigDialog.15"));

		Composite generalTab = new Composite(tabFolder, SWT.NONE);
		generalTab.setLayout(new GridLayout());

		this.createGeneralTabHeaderArea(generalTab);
		this.createProjectNameArea(generalTab);
		this.createUserNameArea(generalTab);
		this.createSSIDArea(generalTab);
		// The same notes area is also added at the bottom of the Sync tab.
		this.createNotesArea(generalTab);

		tab.setControl(generalTab);
	}

	/**
	 * Issue tab create
	 * 
	 * @param tabFolder
	 */
	private void createIssueTab(TabFolder tabFolder) throws Exception {

		// The areas on this tab supply the category, priority, assignee, vote and deadline values
		// that save copies into the configuration.
		TabItem tab = new TabItem(tabFolder, SWT.NONE);
		tab.setText(Messages.getString("ProjectConfigDialog.6"));

		Composite issueTab = new Composite(tabFolder, SWT.NONE);
		issueTab.setLayout(new GridLayout());

		this.createIssueTabHeaderArea(issueTab);
		this.createCategoryArea(issueTab);
		this.createPriorityArea(issueTab);
		this.createAssignedArea(issueTab);
		this.createVoteArea(issueTab);
		this.createUntilDeadLineArea(issueTab);

		tab.setControl(issueTab);
	}

	/**
	 * Mail tab create
	 * 
	 * @param tabFolder
	 */
	private void createMailTab(TabFolder tabFolder) throws Exception {

		// The mail check area comes before the SMTP, sender, recipient and prefix areas. Its
		// listener toggles whether those four fields can be edited, so they must exist before the
		// user can click the checkbox.
		TabItem tab = new TabItem(tabFolder, SWT.NONE);
		tab.setText(Messages.getString("ProjectConfigDialog.7"));

		Composite mailTab = new Composite(tabFolder, SWT.NONE);
		mailTab.setLayout(new GridLayout());

		this.createMailTabHeaderArea(mailTab);
		this.createMailCheckArea(mailTab);
		this.createSmtpArea(mailTab);
		this.createSenderAddressArea(mailTab);
		this.createRecipientAddressArea(mailTab);
		this.createPrefixArea(mailTab);

		tab.setControl(mailTab);
	}

	/**
	 * Synchronous tab create
	 * 
	 * @param tabFolder
	 * @throws Exception
	 */
	private void createSyncTab(TabFolder tabFolder) throws Exception {
		// The fixed sync area and the auto sync area depend on each other: each one's listener
		// reads the other's checkbox, so both must be built before either listener can fire.
		TabItem tab = new TabItem(tabFolder, SWT.NONE);
		tab.setText(Messages.getString("ProjectConfigDialog.43"));

		Composite syncTab = new Composite(tabFolder, SWT.NONE);
		syncTab.setLayout(new GridLayout());

		this.createSyncTabHeaderArea(syncTab);
		this.createFixedSyncArea(syncTab);
		this.createAutoSyncArea(syncTab);
		this.createNotesArea(syncTab);

		tab.setControl(syncTab);
	}

	/**
	 * heder area create
	 * 
	 * @param parent
	 * @throws Exception
	 */
	private void createGeneralTabHeaderArea(Composite parent) throws Exception {

		// Each header is a bold, one-column label that introduces its tab. The bold font comes
		// from the JFace font registry.
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());
		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.30"));
		label.setFont(boldFont);
	}

	private void createProjectNameArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Two columns hold the label and the text field. A blank label then fills the first column
		// of the next row so that the hint lands under the text field.
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.RIGHT);
		label.setText(Messages.getString("ProjectConfigDialog.31"));
		label.setLayoutData(this.labelSizeM);

		this.projectNameTxt = new Text(thisArea, SWT.BORDER);
		this.projectNameTxt.setLayoutData(this.textSizeL);
		// Limits typing to 20 characters. Values the program sets with setText are not cut to this
		// limit.
		this.projectNameTxt.setTextLimit(20);

		// The prefill runs before the modify listener is attached, so it does not call okEnabled
		// while the OK button and later fields do not exist yet.
		if (this.oldConfig != null) {
			this.projectNameTxt.setText(this.oldConfig.getProjectName());
		}
		// Each keystroke re-validates the whole form, not just this field.
		this.projectNameTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		// The empty label takes the first cell of the second row, which pushes the hint label into
		// column two.
		label.setText("");

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.32")); //$NON-NLS-1$
		label.setAlignment(SWT.RIGHT);
	}

	private void createUserNameArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.RIGHT);
		label.setText(Messages.getString("ProjectConfigDialog.33"));
		label.setLayoutData(this.labelSizeM);

		this.userNameTxt = new Text(thisArea, SWT.BORDER);
		this.userNameTxt.setLayoutData(this.textSizeL);
		// Limits typing to 20 characters, the same as the project name field.
		this.userNameTxt.setTextLimit(20);

		if (this.oldConfig != null) {
			// Keeps the old user name so refreshView can compare it with the new one after saving.
			this.userNameTxt.setText(this.oldConfig.getUserName());
		}
		this.userNameTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText("");

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.34")); //$NON-NLS-1$
		label.setAlignment(SWT.RIGHT);
	}

	private void createSSIDArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.RIGHT);
		label.setText(Messages.getString("ProjectConfigDialog.35"));
		label.setLayoutData(this.labelSizeM);

		this.ssidTxt = new Text(thisArea, SWT.BORDER);
		this.ssidTxt.setLayoutData(this.textSizeL);
		// Limits typing to 20 characters, the same as the other General-tab text fields.
		this.ssidTxt.setTextLimit(20);

		if (this.oldConfig != null) {
			this.ssidTxt.setText(this.oldConfig.getSsid());
			// Disabled when editing, so the project's ssid cannot change. This is also why the
			// edit branch of okEnabled skips validateSsid, while save still reads the prefilled
			// value.
			this.ssidTxt.setEnabled(false);
		}
		this.ssidTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText("");

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.36")); //$NON-NLS-1$
		label.setAlignment(SWT.RIGHT);
	}

	private void createNotesArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.40")); //$NON-NLS-1$
		// The notes label is drawn in a fixed RGB blue, built from the current display each time
		// the area is created.
		label.setForeground(new Color(Display.getCurrent(), 49, 106, 197));
	}

	private void createIssueTabHeaderArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.29"));
		label.setFont(boldFont);
	}

	private Text categoryTxt;

	private void createCategoryArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.NONE);
		// The heading joins two message strings and spans both columns, so the label and text
		// field sit on the row below it.
		label.setText(Messages.getString("ProjectConfigDialog.22") + Messages.getString("ProjectConfigDialog.23")); //$NON-NLS-1$
		GridData data = new GridData();
		data.horizontalSpan = 2;
		label.setLayoutData(data);

		label = new Label(thisArea, SWT.RIGHT);
		label.setText(Messages.getString("ProjectConfigDialog.24")); //$NON-NLS-1$
		label.setLayoutData(this.labelSizeS);

		this.categoryTxt = new Text(thisArea, SWT.BORDER);
		this.categoryTxt.setLayoutData(this.textSizeL);
		// A default from the message bundle applies in create mode. An existing configuration's
		// value then replaces it.
		this.categoryTxt.setText(Messages.getString("ProjectConfigDialog.25")); //$NON-NLS-1$

		if (this.oldConfig != null) {
			// As with every prefill here, this runs before the modify listener is attached, so
			// setting the text does not trigger validation.
			this.categoryTxt.setText(this.oldConfig.getCategory());
		}
		this.categoryTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});
	}

	private Text priorityTxt;

	private void createPriorityArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.RIGHT);
		label.setText(Messages.getString("ProjectConfigDialog.26")); //$NON-NLS-1$
		label.setLayoutData(this.labelSizeS);

		this.priorityTxt = new Text(thisArea, SWT.BORDER);
		this.priorityTxt.setLayoutData(this.textSizeL);
		// Starts with a default from the message bundle. okEnabled runs validatePriority on this
		// field in both modes.
		this.priorityTxt.setText(Messages.getString("ProjectConfigDialog.27")); //$NON-NLS-1$

		if (this.oldConfig != null) {
			this.priorityTxt.setText(this.oldConfig.getPriority());
		}
		this.priorityTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});
	}

	private Text assignedTxt;

	private void createAssignedArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.RIGHT);
		label.setText(Messages.getString("ProjectConfigDialog.28")); //$NON-NLS-1$
		label.setLayoutData(this.labelSizeS);

		this.assignedTxt = new Text(thisArea, SWT.BORDER);
		// No default text and no text limit are set, and okEnabled does not validate this field.
		this.assignedTxt.setLayoutData(this.textSizeL);

		if (this.oldConfig != null) {
			this.assignedTxt.setText(this.oldConfig.getAssigned());
		}
		this.assignedTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});
	}

	/**
	 * These fields are package-private rather than private; the anonymous listeners reach them
	 * through ProjectConfigDialog.this.
	 */
	Text voteTxt;
	Button voteChk;

	private void createVoteArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns: the checkbox spans all three on the first row, then an indented caption,
		// the short text field and a trailing label share the second row.
		gridLayout.numColumns = 3;
		thisArea.setLayout(gridLayout);

		this.voteChk = new Button(thisArea, SWT.CHECK);
		this.voteChk.setText(Messages.getString("ProjectConfigDialog.19")); //$NON-NLS-1$
		// Voting starts enabled in create mode, which matches the editable default text field set
		// just below.
		this.voteChk.setSelection(true);
		this.voteChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Uses setEditable rather than setEnabled, so the field stays visible but
				// read-only when unchecked. save still reads its text either way.
				if (voteChk.getSelection()) {
					ProjectConfigDialog.this.voteTxt.setEditable(true);
				} else {
					ProjectConfigDialog.this.voteTxt.setEditable(false);
				}
				okEnabled();
			}
		});
		GridData data = new GridData();
		data.horizontalSpan = 3;
		this.voteChk.setLayoutData(data);

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.20")); //$NON-NLS-1$
		GridData indent = new GridData();
		indent.horizontalIndent = 20;
		label.setLayoutData(indent);

		this.voteTxt = new Text(thisArea, SWT.BORDER);
		this.voteTxt.setLayoutData(this.textSizeSS);
		this.voteTxt.setEditable(true);
		// Default value in create mode. okEnabled checks it through validateVote together with the
		// checkbox.
		this.voteTxt.setText("20");

		if (this.oldConfig != null) {
			// setSelection does not fire a selection event, so the editable state has to be set by
			// hand on the next lines to match the stored checkbox value.
			this.voteChk.setSelection(this.oldConfig.isVoteCheck());
			this.voteTxt.setText(this.oldConfig.getVote());

			if (this.oldConfig.isVoteCheck()) {
				this.voteTxt.setEditable(true);
			} else {
				this.voteTxt.setEditable(false);
			}
		}
		this.voteTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.21")); //$NON-NLS-1$
	}

	Text untilDeadLineTxt;
	Button untilDeadLineChk;

	private void createUntilDeadLineArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// This area uses the same three-column layout as the vote area: a full-width checkbox,
		// then an indented caption, a short field and a trailing label.
		gridLayout.numColumns = 3;
		thisArea.setLayout(gridLayout);

		this.untilDeadLineChk = new Button(thisArea, SWT.CHECK);
		this.untilDeadLineChk.setText(Messages.getString("ProjectConfigDialog.16")); //$NON-NLS-1$
		// Starts checked in create mode, so the field below is editable and holds its default
		// value of "1".
		this.untilDeadLineChk.setSelection(true);
		this.untilDeadLineChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Same toggle as the vote checkbox: the field's editable state follows the
				// checkbox, and then the form is re-validated.
				if (untilDeadLineChk.getSelection()) {
					ProjectConfigDialog.this.untilDeadLineTxt.setEditable(true);
				} else {
					ProjectConfigDialog.this.untilDeadLineTxt.setEditable(false);
				}
				okEnabled();
			}
		});
		GridData data = new GridData();
		data.horizontalSpan = 3;
		this.untilDeadLineChk.setLayoutData(data);

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.17")); //$NON-NLS-1$
		GridData indent = new GridData();
		indent.horizontalIndent = 20;
		label.setLayoutData(indent);

		this.untilDeadLineTxt = new Text(thisArea, SWT.BORDER);
		this.untilDeadLineTxt.setLayoutData(this.textSizeSS);
		this.untilDeadLineTxt.setEditable(true);
		this.untilDeadLineTxt.setText("1");

		if (this.oldConfig != null) {
			this.untilDeadLineChk.setSelection(this.oldConfig.isUntilDeadLineCheck());
			// The stored value replaces the default "1", and the field's editable state is made to
			// match the stored checkbox, because setSelection fires no event.
			this.untilDeadLineTxt.setText(this.oldConfig.getUntilDeadLine());

			if (this.oldConfig.isUntilDeadLineCheck()) {
				this.untilDeadLineTxt.setEditable(true);
			} else {
				this.untilDeadLineTxt.setEditable(false);
			}
		}
		this.untilDeadLineTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.18")); //$NON-NLS-1$
	}

	private void createMailTabHeaderArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.8"));
		label.setFont(boldFont);
	}

	Button mailChk;

	private void createMailCheckArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		this.mailChk = new Button(thisArea, SWT.CHECK);
		this.mailChk.setText(Messages.getString("ProjectConfigDialog.9"));
		// Mail starts off in create mode, which is why all four mail text fields are created
		// read-only.
		this.mailChk.setSelection(false);

		if (this.oldConfig != null) {
			this.mailChk.setSelection(this.oldConfig.isMailCheck());
		}

		// The listener refers to smtpTxt, senderTxt, recipientTxt and prefixTxt, which are built
		// by the areas created after this one. That works only because the listener cannot fire
		// until the dialog is fully built.
		this.mailChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (mailChk.getSelection()) {
					ProjectConfigDialog.this.smtpTxt.setEditable(true);
					ProjectConfigDialog.this.senderTxt.setEditable(true);
					ProjectConfigDialog.this.recipientTxt.setEditable(true);
					ProjectConfigDialog.this.prefixTxt.setEditable(true);
				} else {
					ProjectConfigDialog.this.smtpTxt.setEditable(false);
					ProjectConfigDialog.this.senderTxt.setEditable(false);
					ProjectConfigDialog.this.recipientTxt.setEditable(false);
					ProjectConfigDialog.this.prefixTxt.setEditable(false);
				}
				okEnabled();
			}
		});
	}

	Text smtpTxt;

	private void createSmtpArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.10"));

		this.smtpTxt = new Text(thisArea, SWT.BORDER);
		this.smtpTxt.setLayoutData(this.textSizeL);
		// Read-only by default. It becomes editable only if the stored configuration or the mail
		// checkbox has mail turned on.
		this.smtpTxt.setEditable(false);

		if (this.oldConfig != null) {
			this.smtpTxt.setText(this.oldConfig.getSmtp());
			// The field's editable state follows the stored mail flag, because the mail checkbox's
			// own listener does not fire during setup.
			if (this.oldConfig.isMailCheck()) {
				this.smtpTxt.setEditable(true);
			} else {
				this.smtpTxt.setEditable(false);
			}
		}

		this.smtpTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});
	}

	Text senderTxt;

	private void createSenderAddressArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.11"));

		this.senderTxt = new Text(thisArea, SWT.BORDER);
		this.senderTxt.setLayoutData(this.textSizeL);
		// Starts read-only until mail is turned on. okEnabled checks it with validateSender,
		// passing the mail checkbox as well.
		this.senderTxt.setEditable(false);

		if (this.oldConfig != null) {
			this.senderTxt.setText(this.oldConfig.getSender());
			// Same rule as the SMTP field: the stored mail flag decides whether the field can be
			// edited.
			if (this.oldConfig.isMailCheck()) {
				this.senderTxt.setEditable(true);
			} else {
				this.senderTxt.setEditable(false);
			}
		}

		this.senderTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});
	}

	Text recipientTxt;

	private void createRecipientAddressArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.12"));

		this.recipientTxt = new Text(thisArea, SWT.BORDER);
		this.recipientTxt.setLayoutData(this.textSizeL);
		// Starts read-only until mail is turned on. The blank label and hint label after it form a
		// second row under the field.
		this.recipientTxt.setEditable(false);

		if (this.oldConfig != null) {
			this.recipientTxt.setText(this.oldConfig.getRecipient());
			// The stored mail flag decides whether the field can be edited, the same as for the
			// other mail fields.
			if (this.oldConfig.isMailCheck()) {
				this.recipientTxt.setEditable(true);
			} else {
				this.recipientTxt.setEditable(false);
			}
		}

		this.recipientTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText("");

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.13")); //$NON-NLS-1$
		label.setAlignment(SWT.RIGHT);
	}

	Text prefixTxt;

	private void createPrefixArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		// The left margin of 16 pixels and the label height of 37 pixels set this row's position
		// within the mail tab.
		gridLayout.marginLeft = 16;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.14")); //$NON-NLS-1$
		GridData data = new GridData();
		data.heightHint = 37;
		label.setLayoutData(data);

		this.prefixTxt = new Text(thisArea, SWT.BORDER);
		this.prefixTxt.setLayoutData(this.textSizeL);
		// The create-mode default prefix. A stored configuration's prefix replaces it. okEnabled
		// does not validate this field.
		this.prefixTxt.setText("[BTS]");
		this.prefixTxt.setEditable(false);

		if (this.oldConfig != null) {
			this.prefixTxt.setText(this.oldConfig.getPrefix());
			// The stored mail flag decides whether the field can be edited, so all four mail
			// fields start in the same state.
			if (this.oldConfig.isMailCheck()) {
				this.prefixTxt.setEditable(true);
			} else {
				this.prefixTxt.setEditable(false);
			}
		}

		this.prefixTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});
	}

	private void createSyncTabHeaderArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.44"));
		label.setFont(boldFont);
	}

	Button fixedSyncChk;
	Text address1;
	Text address2;
	Text address3;
	Text address4;
	Text port;

	private void createFixedSyncArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Eight columns fit one full address row: caption, octet, dot, octet, dot, octet, dot,
		// octet (1 + 4 + 3 = 8). The checkbox and the note span all eight; the port row uses its
		// caption plus a field spanning the other seven.
		gridLayout.numColumns = 8;
		thisArea.setLayout(gridLayout);

		this.fixedSyncChk = new Button(thisArea, SWT.CHECK);
		this.fixedSyncChk.setText(Messages.getString("ProjectConfigDialog.45"));
		// Fixed sync starts off in create mode, so the four address fields and the port start
		// read-only and the normal-sync radio starts disabled.
		this.fixedSyncChk.setSelection(false);
		GridData data = new GridData();
		data.horizontalSpan = 8;
		this.fixedSyncChk.setLayoutData(data);

		if (this.oldConfig != null) {
			this.fixedSyncChk.setSelection(this.oldConfig.isFixedSyncCheck());
		}

		this.fixedSyncChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The address fields and the port follow the checkbox. The normal-sync radio and
				// its label are enabled only when both fixed sync and auto sync are checked. For
				// example, fixed checked and auto unchecked gives true && false, so they stay
				// disabled.
				boolean fixedSync = fixedSyncChk.getSelection();

				ProjectConfigDialog.this.address1.setEditable(fixedSync);
				ProjectConfigDialog.this.address2.setEditable(fixedSync);
				ProjectConfigDialog.this.address3.setEditable(fixedSync);
				ProjectConfigDialog.this.address4.setEditable(fixedSync);
				ProjectConfigDialog.this.port.setEditable(fixedSync);

				ProjectConfigDialog.this.normalSyncRdi.setEnabled(fixedSync && ProjectConfigDialog.this.autoSyncChk.getSelection());
				ProjectConfigDialog.this.normalSyncLabel.setEnabled(fixedSync && ProjectConfigDialog.this.autoSyncChk.getSelection());

				// Normal sync depends on fixed sync, so turning fixed sync off moves the choice to
				// the appoint radio. Both radios are set explicitly, because calling setSelection
				// on an SWT radio button does not clear its siblings.
				if (!fixedSync) {
					ProjectConfigDialog.this.normalSyncRdi.setSelection(false);
					ProjectConfigDialog.this.appointSyncRdi.setSelection(true);
				}

				okEnabled();
			}
		});

		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.46"));
		GridData labelData = new GridData();
		// This GridData is reused for the port caption further down, so both captions share the
		// 15-pixel indent.
		labelData.horizontalIndent = 15;
		label.setLayoutData(labelData);

		this.address1 = new Text(thisArea, SWT.BORDER);
		// Each octet field accepts up to three characters. Whether the content is a valid octet is
		// left to validateAddress in okEnabled.
		this.address1.setTextLimit(3);
		this.address1.setEditable(false);
		this.address1.setLayoutData(this.textSizeSS);
		if (this.oldConfig != null) {
			this.address1.setText(this.oldConfig.getAddress1());
			// Whether the field can be edited follows the stored fixed-sync flag. The same two
			// lines repeat for each octet and for the port.
			this.address1.setEditable(this.oldConfig.isFixedSyncCheck());
		}

		this.address1.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(".");
		this.address2 = new Text(thisArea, SWT.BORDER);
		this.address2.setTextLimit(3);
		this.address2.setEditable(false);
		this.address2.setLayoutData(this.textSizeSS);
		if (this.oldConfig != null) {
			this.address2.setText(this.oldConfig.getAddress2());
			this.address2.setEditable(this.oldConfig.isFixedSyncCheck());
		}

		this.address2.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(".");
		this.address3 = new Text(thisArea, SWT.BORDER);
		this.address3.setTextLimit(3);
		this.address3.setEditable(false);
		this.address3.setLayoutData(this.textSizeSS);
		if (this.oldConfig != null) {
			this.address3.setText(this.oldConfig.getAddress3());
			this.address3.setEditable(this.oldConfig.isFixedSyncCheck());
		}

		this.address3.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(".");
		this.address4 = new Text(thisArea, SWT.BORDER);
		this.address4.setTextLimit(3);
		this.address4.setEditable(false);
		this.address4.setLayoutData(this.textSizeSS);
		if (this.oldConfig != null) {
			this.address4.setText(this.oldConfig.getAddress4());
			this.address4.setEditable(this.oldConfig.isFixedSyncCheck());
		}

		this.address4.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.47"));
		label.setLayoutData(labelData);

		this.port = new Text(thisArea, SWT.BORDER);
		this.port.setTextLimit(5);
		// Default port in create mode. The five-character limit allows up to five digits, and
		// okEnabled checks the value with validatePort.
		this.port.setText("4344");
		this.port.setEditable(false);
		GridData portData = new GridData();
		portData.widthHint = 30;
		// Spans the seven columns after the caption, so the port field sits alone on its row.
		portData.horizontalSpan = 7;
		this.port.setLayoutData(portData);
		if (this.oldConfig != null) {
			this.port.setText(this.oldConfig.getPort());
			this.port.setEditable(this.oldConfig.isFixedSyncCheck());
		}

		this.port.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okEnabled();
			}
		});

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("ProjectConfigDialog.48")); //$NON-NLS-1$
		GridData noteData = new GridData();
		// The note spans all eight columns with the same 15-pixel indent as the captions, so it
		// lines up under them.
		noteData.horizontalSpan = 8;
		noteData.horizontalIndent = 15;
		label.setLayoutData(noteData);
	}

	Button autoSyncChk;
	Button normalSyncRdi;
	Button appointSyncRdi;
	Label normalSyncLabel;
	Label appointSyncLabel;

	private void createAutoSyncArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		this.autoSyncChk = new Button(thisArea, SWT.CHECK);
		this.autoSyncChk.setText(Messages.getString("ProjectConfigDialog.37"));
		// Auto sync starts on in create mode. Because fixed sync starts off, the appoint radio is
		// usable at first and the normal radio is not.
		this.autoSyncChk.setSelection(true);
		GridData data = new GridData();
		this.autoSyncChk.setLayoutData(data);

		if (this.oldConfig != null) {
			this.autoSyncChk.setSelection(this.oldConfig.isAutoSyncCheck());
		}

		this.autoSyncChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The enable rules match the fixed-sync listener: normal sync needs auto and fixed
				// both checked, while appoint sync needs only auto. For example, auto checked and
				// fixed unchecked enables only the appoint option.
				ProjectConfigDialog.this.normalSyncRdi.setEnabled(autoSyncChk.getSelection() && ProjectConfigDialog.this.fixedSyncChk.getSelection());
				ProjectConfigDialog.this.normalSyncLabel.setEnabled(autoSyncChk.getSelection() && ProjectConfigDialog.this.fixedSyncChk.getSelection());
				ProjectConfigDialog.this.appointSyncRdi.setEnabled(autoSyncChk.getSelection());
				ProjectConfigDialog.this.appointSyncLabel.setEnabled(autoSyncChk.getSelection());
				okEnabled();
			}
		});

		this.normalSyncRdi = new Button(thisArea, SWT.RADIO);
		this.normalSyncRdi.setText(Messages.getString("ProjectConfigDialog.38"));
		this.normalSyncRdi.setSelection(false);
		// Disabled at creation because fixed sync starts unchecked. In edit mode the stored flags
		// decide just below.
		this.normalSyncRdi.setEnabled(false);
		data = new GridData();
		data.horizontalIndent = 15;
		this.normalSyncRdi.setLayoutData(data);

		if (this.oldConfig != null) {
			this.normalSyncRdi.setSelection(this.oldConfig.isNormalSyncRadio());
			// Applies the same rule as the listeners, auto && fixed, to the stored flags, because
			// no selection event fires during setup.
			this.normalSyncRdi.setEnabled(this.oldConfig.isAutoSyncCheck() && this.oldConfig.isFixedSyncCheck());
		}

		this.normalSyncRdi.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				okEnabled();
			}
		});

		this.normalSyncLabel = new Label(thisArea, SWT.NONE);
		this.normalSyncLabel.setText(Messages.getString("ProjectConfigDialog.41"));
		this.normalSyncLabel.setEnabled(false);
		data = new GridData();
		data.horizontalIndent = 33;
		this.normalSyncLabel.setLayoutData(data);

		if (this.oldConfig != null) {
			this.normalSyncLabel.setEnabled(this.oldConfig.isAutoSyncCheck() && this.oldConfig.isFixedSyncCheck());
		}

		this.appointSyncRdi = new Button(thisArea, SWT.RADIO);
		this.appointSyncRdi.setText(Messages.getString("ProjectConfigDialog.39"));
		// The appoint radio is the default choice in create mode, so exactly one of the two radios
		// starts selected.
		this.appointSyncRdi.setSelection(true);
		data = new GridData();
		data.horizontalIndent = 15;
		this.appointSyncRdi.setLayoutData(data);

		if (this.oldConfig != null) {
			this.appointSyncRdi.setSelection(this.oldConfig.isAppointSyncRadio());
			// Appoint sync needs only auto sync. In create mode it stays enabled because auto sync
			// starts checked.
			this.appointSyncRdi.setEnabled(this.oldConfig.isAutoSyncCheck());
		}

		this.appointSyncRdi.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				okEnabled();
			}
		});

		this.appointSyncLabel = new Label(thisArea, SWT.NONE);
		this.appointSyncLabel.setText(Messages.getString("ProjectConfigDialog.42"));
		data = new GridData();
		data.horizontalIndent = 33;
		this.appointSyncLabel.setLayoutData(data);

		if (this.oldConfig != null) {
			// The label's enabled state follows the appoint radio, using the same stored auto-sync
			// flag.
			this.appointSyncLabel.setEnabled(this.oldConfig.isAutoSyncCheck());
		}
	}

	/** Text font */
	private Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
	/** The old project configuration */
	private ProjectConfig oldConfig;

	/**
	 * Create OK and cancel button
	 * 
	 * @param parent
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts disabled in both modes. Only okEnabled, run from a listener after the user
		// changes something, can enable it, so an edited configuration cannot be confirmed until
		// some field has changed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * click ok button, save the configuration
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// save the configuration
		ProjectConfig newconf = save();

		// refresh the current project's configuration
		CurrentProject current = CurrentProject.getInsance();
		// The in-memory current project is replaced only when the saved configuration belongs to
		// it. Other projects are changed only through the persisted save.
		if (current.isCurrentProject(newconf)) {
			current.setProjectConfig(newconf);
		}
		
		// refresh view
		this.refreshView(newconf);
		
		//create new project
		if (this.oldConfig == null) {
			// Directory and database setup happen only in create mode, after the configuration has
			// been saved and the tree has been refreshed.
			this.createNewProject(newconf);
		}
		
		// Called last, so the dialog closes with the OK return code only after saving, refreshing
		// and any project setup have finished.
		super.okPressed();
	}

	/**
	 * Prepares an empty project directory and initializes the project database.
	 */
	private void createNewProject(ProjectConfig newconf) {
		// delete any files already in the project directory
		String ssidDir = BTSUtility.getBaseDir(newconf.getSsid());
		// The base directory is derived from the new project's ssid.
		File dir = new File(ssidDir);
		// An existing directory is emptied by deleting its direct entries one at a time; the
		// results of delete are not checked. A missing directory is created along with any missing
		// parents.
		if (dir.exists()) {
			File files[] = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		} else {
			dir.mkdirs();
		}

		// init the project db data
		DatabaseInitializer.Initialize(newconf.getSsid());
	}

	private void refreshView(final ProjectConfig newConfig) {
		// In create mode, a new tree node is added and the method returns, because the rename and
		// member-name steps below need an old configuration to compare against.
		if (this.oldConfig == null) {
			// syncExec runs the tree update on the UI thread and waits for it to finish before the
			// method goes on.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					TreeHelper.addProjectNode(newConfig.getSsid(), newConfig.getProjectName());
				}
			});
			return;
		}

		String oldName = this.oldConfig.getProjectName();
		final String newName = newConfig.getProjectName();

		// refresh project name
		if (!oldName.equals(newName)) {
			// The tree node is renamed only when the project name actually changed, comparing the
			// old name with the new one.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					TreeHelper.modifyProjectNode(newConfig.getSsid(), newConfig.getProjectName());
				}
			});
		}

		String oldUserName = this.oldConfig.getUserName();
		final String newUserName = newConfig.getUserName();

		// refresh member name
		if (!newUserName.equals(oldUserName)) {
			// When the user name changed, the local client's name is updated, its member node in
			// the tree is renamed, and a Join command built from a new NetworkConfig is executed.
			// If ClientList has no entry for the local client, nothing happens.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					ClientInfo clientInfo = ClientList.getMyInfo();

					if (clientInfo != null) {
						clientInfo.setClientName(newUserName);
						TreeHelper.modifyMemberName(newConfig.getSsid(), clientInfo);
						Join join = new Join(new NetworkConfig());
						join.execute();
					}
				}
			});
		}
	}

	/**
	 * Copies every widget's trimmed text and checkbox or radio state into a new ProjectConfig,
	 * whether or not the field can currently be edited. It then persists that config, as new in
	 * create mode or replacing oldConfig in edit mode, and returns it for okPressed.
	 */
	private ProjectConfig save() {
		ProjectConfig newConfig = new ProjectConfig();
		newConfig.setProjectName(this.projectNameTxt.getText().trim());
		newConfig.setUserName(this.userNameTxt.getText().trim());
		// In edit mode the disabled ssid field still holds the prefilled ssid, so the new
		// configuration keeps the old project's ssid.
		newConfig.setSsid(this.ssidTxt.getText().trim());

		newConfig.setMailCheck(this.mailChk.getSelection());
		newConfig.setSmtp(this.smtpTxt.getText().trim());
		newConfig.setSender(this.senderTxt.getText().trim());
		newConfig.setRecipient(this.recipientTxt.getText().trim());
		newConfig.setPrefix(this.prefixTxt.getText().trim());

		newConfig.setCategory(this.categoryTxt.getText().trim());
		newConfig.setPriority(this.priorityTxt.getText().trim());
		newConfig.setAssigned(this.assignedTxt.getText().trim());

		newConfig.setVoteCheck(this.voteChk.getSelection());
		newConfig.setVote(this.voteTxt.getText().trim());

		newConfig.setUntilDeadLineCheck(this.untilDeadLineChk.getSelection());
		newConfig.setUntilDeadLine(this.untilDeadLineTxt.getText().trim());

		newConfig.setFixedSyncCheck(this.fixedSyncChk.getSelection());
		newConfig.setAddress1(this.address1.getText().trim());
		newConfig.setAddress2(this.address2.getText().trim());
		newConfig.setAddress3(this.address3.getText().trim());
		newConfig.setAddress4(this.address4.getText().trim());
		newConfig.setPort(this.port.getText().trim());

		newConfig.setAutoSyncCheck(this.autoSyncChk.getSelection());
		newConfig.setNormalSyncRadio(this.normalSyncRdi.getSelection());
		newConfig.setAppointSyncRadio(this.appointSyncRdi.getSelection());

		if (this.oldConfig == null) {
			// Create mode saves a new entry. Edit mode passes both the old and the new
			// configuration to modify.
			ProjectConfigManager.save(newConfig);
		} else {
			ProjectConfigManager.modify(this.oldConfig, newConfig);
		}
		
		return newConfig;
	}

	/**
	 * validate the OK button
	 */
	final void okEnabled() {
		// A new validator is built for each check and given this dialog. The && chain stops at the
		// first check that fails, so later checks do not run. Checks that depend on a checkbox
		// receive that checkbox along with the field.
		ProjectConfigDialogValidate validate = new ProjectConfigDialogValidate(this);
		if (this.oldConfig == null) {
			this.getButton(IDialogConstants.OK_ID).setEnabled(
					validate.validateProjectName(this.projectNameTxt) &&
					validate.validateUserName(this.userNameTxt) &&
					validate.validateSsid(this.ssidTxt) &&
					validate.validatePriority(this.priorityTxt) && 
					validate.validateVote(this.voteChk, this.voteTxt) &&
					validate.validateUntilDeadLine(this.untilDeadLineChk, this.untilDeadLineTxt) && 
					validate.validateSmtp(this.mailChk, this.smtpTxt) &&
					validate.validateSender(this.mailChk, this.senderTxt) && 
					validate.validateRecipient(this.mailChk, this.recipientTxt) &&
					validate.validateAddress(this.fixedSyncChk, this.address1) && 
					validate.validateAddress(this.fixedSyncChk, this.address2) &&
					validate.validateAddress(this.fixedSyncChk, this.address3) && 
					validate.validateAddress(this.fixedSyncChk, this.address4) &&
					validate.validatePort(this.fixedSyncChk, this.port));
		} else {
			// The edit branch leaves out validateSsid, because the ssid field cannot be changed in
			// edit mode. Otherwise it runs the same checks in the same order as the create branch.
			this.getButton(IDialogConstants.OK_ID).setEnabled(
					validate.validateProjectName(this.projectNameTxt) &&
					validate.validateUserName(this.userNameTxt) && 
					validate.validatePriority(this.priorityTxt) && 
					validate.validateVote(this.voteChk, this.voteTxt) &&
					validate.validateUntilDeadLine(this.untilDeadLineChk, this.untilDeadLineTxt) && 
					validate.validateSmtp(this.mailChk, this.smtpTxt) &&
					validate.validateSender(this.mailChk, this.senderTxt) && 
					validate.validateRecipient(this.mailChk, this.recipientTxt) &&
					validate.validateAddress(this.fixedSyncChk, this.address1) && 
					validate.validateAddress(this.fixedSyncChk, this.address2) &&
					validate.validateAddress(this.fixedSyncChk, this.address3) && 
					validate.validateAddress(this.fixedSyncChk, this.address4) &&
					validate.validatePort(this.fixedSyncChk, this.port));
		}
	}
}
