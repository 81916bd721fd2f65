/*
 * Builds the overview tab of the multi-page issue editor: a scrolled form whose two-column body
 * holds the general fields on the left (ID, category, title, description, priority, status radios,
 * plus a vote-count link in the section title bar) and the deadline, option checkboxes, attachment
 * table and timestamp labels on the right. Widgets are filled from issueDisplayValue as they are
 * created. Attachment edits set the dirty flag and call fireIssueChange, which enables saving for
 * some issue types. getModifiedIssue validates the widgets and assembles a new Issue from them and
 * from the old issue's fixed fields. After a save, postSave refreshes the labels and clears the
 * dirty flag, and changeActivate switches the toolbar actions and the vote link according to the
 * issue type letter.
 */
package jp.pritelix.bts.ui.editor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.DownloadIssueAttachmentAction;
import jp.pritelix.bts.ui.action.OpenCalendarDlgAction;
import jp.pritelix.bts.ui.action.OpenDetailsExportDlgAction;
import jp.pritelix.bts.ui.action.OpenProjectConfigDlgAction;
import jp.pritelix.bts.ui.action.OpenVoteDlgAction;
import jp.pritelix.bts.ui.action.SaveIssueAction;
import jp.pritelix.bts.ui.action.SendReleaseIssueAction;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IssueUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * このクラスは、チケット編集画面のパーツタブ{@link OverviewPart}
 * の生成をする。
 * 親クラスは{@link AbstractIssueEditorPart}
 * 編集されたissueの保存は{@link SaveIssueAction}が実行。
 * @see AbstractIssueEditorPart
 * @see SaveIssueAction
 *
 */
public class OverviewPart extends AbstractIssueEditorPart implements Logging {
	/**
	 * Resolved once, when the class loads, from the message bundle.
	 */
	public static final String TAB_TITLE = Messages.getString("OverviewPart.0"); //$NON-NLS-1$
	
	/**
	 * Both images are fetched through the plugin singleton when the class loads, so the plugin
	 * instance must already exist by then. setDeadLineMessage shows them for the overdue and
	 * warning states.
	 */
	private static final Image IMAGE_DEADLINE_WORNING = BtsPlugin.getInstance().getImage("warning1.gif");
	private static final Image IMAGE_DEADLINE_ERROR = BtsPlugin.getInstance().getImage("error1.gif");

	/**
	 * Pixel hints that createCommonLayout and the area builders copy into GridData widthHint or
	 * heightHint values.
	 */
	private static final int WITH_LABEL_S = 55;

	private static final int WITH_LABEL_L = 250;

	private static final int WITH_TEXT_S = 70;

	private static final int WITH_TEXT_M = 120;

	private static final int WIDTH_BUTTON_M = 60;

	/**
	 * Minimum width of the left column of the body, applied in createPartControl.
	 */
	private static final int WIDTH_PAIN = 430;

	private static final int WIDTH_TEXT_L = 300;

	/**
	 * Height of the multi-line description field, through textSizeLL.
	 */
	private static final int HEIGHT_TEXT_L = 170;

	private static final int HEIGHT_BUTTON_S = 20;

	/**
	 * The GridData templates below are all built by createCommonLayout, which must run before any
	 * area builder reads them; otherwise they are still null.
	 */
	private GridData labelSizeS;

	private GridData labelSizeL;

	private GridData labelSizeMB;

	private GridData textSizeS;

	private GridData textSizeM;

	private GridData textSizeL;

	private GridData textSizeLL;

	private GridData comboSizeM;

	private GridData buttonSizeSS;

	private GridData buttonSizeM;

	/**
	 * The four timestamp labels are created in createTimeStampArea and rewritten by postSave after
	 * each save.
	 */
	private Label createUserLbl;

	private Label createDateLbl;

	private Label updateDateLbl;

	private Label versionLbl;

	/**
	 * Shows the display form of the issue ID. postSave rewrites it only when the saved issue's
	 * numeric ID is non-zero.
	 */
	private CLabel issueIdLbl;

	/**
	 * The title, description and the three combos are read by validate and getModifiedIssue when
	 * the issue is saved.
	 */
	private Text titleTxt;

	private Text descTxt;

	private Combo categoryCmb;

	private Combo priorityCmb;

	private Combo userNameCmb;

	/**
	 * Enabled and disabled together with userNameCmb, following the selection of the assigned
	 * radio.
	 */
	private Label userNameLbl;

	/**
	 * Status radio buttons, added in the order opened, assigned, resolved, verified, closed.
	 * getIssueStatus scans this list in that order.
	 */
	private List statusRdiList = new ArrayList();

	private Button stClosedRdi;

	/**
	 * Read by validate and getModifiedIssue, and passed to the calendar action as its target
	 * field.
	 */
	Text deadLineTxt;

	private Button secretChk;

	private Button suspendChk;

	/**
	 * The image and message labels of the deadline row. setDeadLineMessage sets both of them.
	 */
	private Label limitLabelImg;

	private Label limitLabel;


	/**
	 * Its input is the attachment List itself. The add button and RemoveAttachmentAction mutate
	 * that list directly, and getModifiedIssue hands the same object to the new Issue.
	 */
	public TableViewer attachViewer;

	/**
	 * Created in createBody. createPartControl reflows it after all sections are built.
	 */
	private ScrolledForm form;

	/**
	 * The actions below are created in makeActions. They are shared by the toolbar, the context
	 * menu, changeActivate and fireIssueChange.
	 */
	private OpenDetailsExportDlgAction openDetailsExportDlgAction;

	private SendReleaseIssueAction sendIssueCmdAction;

	private SaveIssueAction saveIssueAction;

	OpenProjectConfigDlgAction editPullDownMenuAction;

	private RemoveAttachmentAction removeAttachmentAction;

	/**
	 * Lives in the title bar of the general section. changeActivate enables it only for type R
	 * issues.
	 */
	ImageHyperlink voteLink;
	
	/**
	 * Used to build the export action and to switch to the history page from the timestamp link.
	 */
	IssueMultiPageEditor parentEditor;

	/**
	 * このクラスのインスタンスは、チケット編集画面のパーツタブ{@link OverviewPart}
	 * を生成する。
	 * @param parentEditor チケット編集画面{@link IssueMultiPageEditor}
	 */
	public OverviewPart(IssueMultiPageEditor parentEditor) {
		// Only stores the editor. No widgets exist until createPartControl runs.
		this.parentEditor = parentEditor;
	}

	/**
	 * {@link WorkbenchPart#createPartControl(Composite)}のオーバーライド
	 * {@link OverviewPart}が生成されるタイミングで呼び出される。
	 * @param parent 親コンポジット:タブコンポジット
	 */
	public void createPartControl(Composite parent) {
		// Any exception during construction, including a BtsDBException from the vote lookup or a
		// bad vote threshold, is logged as fatal and reported through the plugin. The tab is then
		// left partly built.
		try {
			// This must run first, because createBody puts these actions on the toolbar, and
			// changeActivate and fireIssueChange enable or disable them.
			makeActions();

			if (toolkit == null) {
				getFormToolkit(parent);
			}
			// The shared GridData templates must exist before any area builder uses them.
			createCommonLayout();
			Composite body = createBody(parent);
	
			// メイン列
			GridLayout bodyLayout = new GridLayout();
			bodyLayout.marginHeight = 0;
			bodyLayout.marginWidth = 0;
			GridData grid = new GridData(GridData.FILL_HORIZONTAL);
			// The body has two columns. The general section spans the rows taken by the option and
			// timestamp sections, which stack in the right column.
			grid.verticalSpan = 3;
			grid.verticalAlignment = SWT.BEGINNING;
			grid.minimumWidth = WIDTH_PAIN;
			Composite generalSection = toolkit.createComposite(body);
			generalSection.setLayout(bodyLayout);
			generalSection.setLayoutData(grid);
			createGeneralSection(generalSection);

			// 右上
			grid = new GridData(GridData.FILL_HORIZONTAL);
			grid.verticalAlignment = SWT.BEGINNING;
			Composite optionSection = toolkit.createComposite(body);
			optionSection.setLayout(bodyLayout);
			optionSection.setLayoutData(grid);
			createOptionSection(optionSection);

			// 右下
			grid = new GridData(GridData.FILL_HORIZONTAL);
			grid.verticalAlignment = SWT.BEGINNING;
			Composite updInfoSection = toolkit.createComposite(body);
			updInfoSection.setLayout(bodyLayout);
			updInfoSection.setLayoutData(grid);
			createUpdateInfoSection(updInfoSection);
			// This runs only after every section exists, because it uses voteLink, which
			// createGeneralSection creates.
			changeActivate();
			
			// Recomputes the scrolled form's size so the scroll bars match the finished contents.
			form.reflow(true);
		} catch (Exception e) {
			String msg = Messages.getString("OverviewPart.1"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}

	/**
	 * チケット編集画面のアクションを生成する。
	 */
	private void makeActions() {
		openDetailsExportDlgAction = new OpenDetailsExportDlgAction(this,parentEditor);
		// The input must be an IssueMultiPageEditorInput. Any other input raises a
		// ClassCastException, which createPartControl catches.
		IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput) getEditorInput();
		// Export starts disabled in new-issue mode. changeActivate runs after this and sets
		// it again for issue types R, C and G, so this setting lasts only for type D or other
		// types.
		if(issueEditorInput.getOpenMode() == IssueMultiPageEditorInput.OPEN_NEW_ISSUE) {
			openDetailsExportDlgAction.setEnabled(false);	
		}
		sendIssueCmdAction = new SendReleaseIssueAction();
		
		saveIssueAction = new SaveIssueAction();
		// Saving starts disabled. fireIssueChange enables it for type R and D issues once the part
		// is dirty.
		saveIssueAction.setEnabled(false);
		editPullDownMenuAction = new OpenProjectConfigDlgAction(this);

		removeAttachmentAction = new RemoveAttachmentAction(this);
	}

	/**
	 * Creates the scrolled form, puts send, save and export on its toolbar in that order, and
	 * returns a two-column composite that holds the three sections.
	 */
	private Composite createBody(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;

		form = toolkit.createScrolledForm(parent);
		form.setText(Messages.getString("OverviewPart.2")); //$NON-NLS-1$
		form.getBody().setLayout(layout);
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		form.getToolBarManager().add(sendIssueCmdAction);
		form.getToolBarManager().add(saveIssueAction);
		form.getToolBarManager().add(openDetailsExportDlgAction);
		// Needed so the toolbar items just added actually appear.
		form.updateToolBar();
		
		Composite body = toolkit.createComposite(form.getBody());
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.numColumns=2;
		body.setLayout(layout);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		return body;
	}

	/**
	 * Example: textSizeLL gives the description field 300 by 170 pixels and lets it fill
	 * horizontally, while labelSizeMB is a 55-pixel label aligned to the top of taller neighbours.
	 */
	private void createCommonLayout() {
		labelSizeS = new GridData();
		labelSizeS.widthHint = WITH_LABEL_S;

		labelSizeL = new GridData(GridData.FILL_HORIZONTAL);
		labelSizeL.widthHint = WITH_LABEL_L;

		labelSizeMB = new GridData();
		labelSizeMB.widthHint = WITH_LABEL_S;
		labelSizeMB.verticalAlignment = SWT.BEGINNING;

		buttonSizeSS = new GridData();
		buttonSizeSS.heightHint = HEIGHT_BUTTON_S;

		buttonSizeM = new GridData();
		buttonSizeM.widthHint = WIDTH_BUTTON_M;

		textSizeM = new GridData();
		textSizeM.widthHint = WITH_TEXT_M;

		textSizeS = new GridData();
		textSizeS.widthHint = WITH_TEXT_S;

		textSizeL = new GridData(GridData.FILL_HORIZONTAL);
		textSizeL.widthHint = WIDTH_TEXT_L;
		
		textSizeLL = new GridData(GridData.FILL_HORIZONTAL);
		textSizeLL.heightHint = HEIGHT_TEXT_L;
		textSizeLL.widthHint = WIDTH_TEXT_L;
		
		comboSizeM = new GridData();
		comboSizeM.widthHint = WITH_TEXT_M;
	}

	/**
	 * この述語は、{@link OverviewPart}の右下「タイムスタンプ」セクションを生成する。
	 * 
	 * @param parent 親コンポジット
	 */
	private void createUpdateInfoSection(Composite parent) {
		Section section = createSection(parent, Messages.getString("OverviewPart.3")); //$NON-NLS-1$
		section.setDescription(Messages.getString("OverviewPart.4")); //$NON-NLS-1$

		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(composite);

		// The section's client composite holds the timestamp grid.
		createTimeStampArea(composite);
	}

	/**
	 * この述語は、{@link OverviewPart}のオプションセクションを生成する。
	 * @param parent 親コンポジット
	 */
	private void createOptionSection(Composite parent) {
		Section section = createSection(parent, Messages.getString("OverviewPart.5")); //$NON-NLS-1$
		section.setDescription(Messages.getString("OverviewPart.6")); //$NON-NLS-1$

		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(composite);

		// The deadline, option and attachment rows are stacked in this order.
		createDeadLineArea(composite);
		createOptionStArea(composite);
		createAttachmentArea(composite);
	}

	/**
	 * この述語は、{@link OverviewPart}の左欄全体を生成する。
	 * @param parent 親コンポジット
	 */
	private void createGeneralSection(Composite parent) throws BtsDBException {
		// The general section holds the fields of the issue itself. Its title bar also carries a
		// hyperlink showing the vote total.
		Section section = createSection(parent, Messages.getString("OverviewPart.7")); //$NON-NLS-1$
		section.setDescription(Messages.getString("OverviewPart.8")); //$NON-NLS-1$

		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(composite);

		// The link is parented to the section, and setTextClient at the end of the method places
		// it in the title bar.
		voteLink = new ImageHyperlink(section, SWT.NONE);
		getFormToolkit(parent).adapt(voteLink, true, true);
		voteLink.setImage(BtsPlugin.getInstance().getImage("vote.gif")); //$NON-NLS-1$
		voteLink.setBackground(section.getTitleBarGradientBackground());
		voteLink.setToolTipText(Messages.getString("OverviewPart.9")); //$NON-NLS-1$
		VoteDAOFacade voteDAOFacade=  new VoteDAOFacade();
		// Votes are summed by the issue's fingerprint.
		int voteSum = voteDAOFacade.getSum(issueDisplayValue.getIssue().getFingerPrint());
		// The link text is message 40, then the sum, then message 41.
		String voteStr = new StringBuffer(Messages.getString("OverviewPart.40")).append(voteSum).append(Messages.getString("OverviewPart.41")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		// Resets to the default colour and font before the threshold check may highlight the link.
		voteLink.setForeground(null);
		voteLink.setFont(null);
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		// When vote checking is on, the configured threshold string is parsed as an int, and a
		// non-numeric value throws NumberFormatException. Example: threshold "5" with 6 votes
		// switches to messages 42 and 43 in bold red. With exactly 5 votes nothing changes,
		// because the comparison is strict.
		if(config.isVoteCheck()) {
			int warningCnt = Integer.parseInt(config.getVote());
			if(voteSum > warningCnt) {
				voteStr =  new StringBuffer(Messages.getString("OverviewPart.42")).append(voteSum).append(Messages.getString("OverviewPart.43")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
				voteLink.setForeground(new Color(Display.getCurrent(),255,0,0 ));
				voteLink.setFont(BtsPlugin.getInstance().getFont(SWT.BOLD));
			}
		}
		voteLink.setText(voteStr);
		// Each click builds a new vote dialog action bound to the current issue.
		voteLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenVoteDlgAction action = new OpenVoteDlgAction(OverviewPart.this, voteLink);	
				action.setIssue(issueDisplayValue.getIssue());
				action.run();				
			}
		});
		section.setTextClient(voteLink);

		createIssueIDArea(composite);
		createCategoryArea(composite);
		createTitleArea(composite);
		createDescriptionArea(composite);
		createPriorityArea(composite);
		createStatusArea(composite);
	}

	/**
	 * この述語は、{@link OverviewPart}の添付ファイル関連エリアの生成をする。
	 * 子エリアとして、{@link OverviewPart#createAttachementTblArea(Composite)}
	 * 及び、{@link OverviewPart#createAttachementBtnArea(Composite)}
	 * を持つ。
	 * @param composite 親コンポジット
	 */
	private void createAttachmentArea(Composite composite) {

		// Two columns: a top-aligned label on the left, and a composite on the right with the
		// table stacked above the add button.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row1/1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.10"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeMB);

		// Row1/2
		Composite right = toolkit.createComposite(thisArea);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		right.setLayout(layout);
		right.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row1/2/1
		createAttachementTblArea(right);
		// Row1/2/2
		createAttachementBtnArea(right);
	}

	/**
	 * この述語は、{@link OverviewPart}の添付ファイル関連の「追加」ボタンの
	 * エリアの生成をする。
	 * 
	 * @param composite 親コンポジット
	 */
	private void createAttachementBtnArea(Composite composite) {
		// Holds the single add button beneath the attachment table.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginHeight = 1;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row1
		Button addAttachment = toolkit.createButton(thisArea, Messages.getString("OverviewPart.11"), SWT.PUSH); //$NON-NLS-1$
		// 追加ボタン押下時
		addAttachment.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A cancelled dialog returns null. A null path, an empty path or a file that no
				// longer exists leaves everything unchanged.
				FileDialog dialog = new FileDialog(BtsPlugin.getInstance().getShell(), SWT.OPEN);
				String path = dialog.open();
				if (null == path || "".equals(path)) { //$NON-NLS-1$
					return;
				}
				File file = new File(path);
				if (!file.exists()) {
					return;
				}
				IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput) getEditorInput();
				Issue issue = issueEditorInput.getIssue();
				// The new attachment takes the issue's fingerprint and type and is marked as not
				// yet registered.
				Attachment attachment = new Attachment();
				attachment.setFingerPrint(issue.getFingerPrint());
				attachment.setType(issue.getType());
				attachment.setRealPath(path);
				attachment.setDisplayName(file.getName());
				attachment.setRegisted(false);
				
				// Input、つまりAttachmentListに挿入する。
				((List) attachViewer.getInput()).add(attachment);
				
				// Index -1 appends the row to the end of the viewer. The list itself is also
				// updated, so later refreshes and getModifiedIssue see the same contents.
				attachViewer.insert(attachment, -1);
				
				// The flag is set before the property change fires, so isDirty already returns
				// true when the editor queries it. fireIssueChange then enables save for type R
				// and D issues.
				dirty = true;
				firePropertyChange(ISaveablePart.PROP_DIRTY);
				fireIssueChange();
			}
		});
	}
	/**
	 * この述語は、メニューマネージャの生成をする。
	 * 
	 */
	private void hookContextMenu() {
		// With remove-all-when-shown, the menu is rebuilt each time it opens. Download and remove
		// appear only while an attachment is selected. The additions separator always appears so
		// other plug-ins can contribute, and registering with the site allows those contributions.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Attachment attachment = getSelectionRecord();
				if (attachment != null) {
					// A fresh download action is bound to the selection each time the menu opens.
					// removeAttachmentAction is one shared instance that reads the selection again
					// when it runs.
					DownloadIssueAttachmentAction action = new DownloadIssueAttachmentAction();
					action.setAttachment(attachment);
					manager.add(action);
					manager.add(removeAttachmentAction);
				}
				// Other plug-ins can contribute their actions here
				manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			}
		});
		// This needs attachViewer to exist, which is why createAttachementTblArea calls this only
		// after creating the viewer.
		Menu menu = menuMgr.createContextMenu(attachViewer.getControl());
		attachViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, attachViewer);

	}
/**
 * テーブルで選択された<code>{@link Attachment}</code> オブジェクトを返す。
 * @return 選択された<code>{@link Attachment}</code> オブジェクト
 */
private Attachment getSelectionRecord() {
	// The table is created without SWT.MULTI, so at most one row is selected. An empty selection,
	// or a non-Attachment element, yields null.
	ISelection selection = attachViewer.getSelection();
	Object obj = ((IStructuredSelection) selection).getFirstElement();
	if (obj instanceof Attachment) {
		return (Attachment) obj;
	}
	return null;
}

	/**
	 * この述語は、{@link OverviewPart}の添付ファイル関連のテーブルの
	 * 生成をする。
	 * @param composite 親コンポジット
	 */
	private void createAttachementTblArea(Composite composite) {
		// Builds the one-column attachment table with a header, 200 by 60 pixels, and wires up its
		// providers and context menu.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		Table table = new Table(thisArea, SWT.FULL_SELECTION | SWT.BORDER
				| SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		// The only column takes all the width, at weight 200, and is resizable.
		tableLayout.addColumnData(new ColumnWeightData(200,true));

		TableColumn column = new TableColumn(table, SWT.NONE, 0);
		column.setText(Messages.getString("OverviewPart.12")); //$NON-NLS-1$

		attachViewer = new TableViewer(table);

		GridData tableGrid = new GridData();
		tableGrid.heightHint = 60;
		tableGrid.widthHint = 200;
		attachViewer.getControl().setLayoutData(tableGrid);
		attachViewer.setContentProvider(new AttachementTableContentProvider());
		attachViewer
				.setLabelProvider(new AttachementTableLabelProvider(this));

		hookContextMenu();
		
		// The input is set last, after the providers exist. The content provider turns the list
		// into rows, and later adds and removes edit this same list object.
		attachViewer.setInput(issueDisplayValue.getAttachmentList());
	}

/**
 * この述語は、{@link OverviewPart}の右欄の真ん中のオプションのエリアの生成をする。
 * @param composite 親コンポジット
 */
private void createOptionStArea(Composite composite) {
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 0;
		layout.marginHeight = 4;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.13"), SWT.RIGHT); //$NON-NLS-1$
		// The label spans two rows and sits beside the two checkboxes stacked in the second
		// column.
		GridData gridData = new GridData();
		gridData.widthHint = WITH_LABEL_S;
		gridData.verticalAlignment = SWT.BEGINNING;
		gridData.verticalSpan = 2;
		label.setLayoutData(gridData);

		// Row1-2
		secretChk = createCheckBox(thisArea, Messages.getString("OverviewPart.14"), issueDisplayValue.isSecretBug()); //$NON-NLS-1$
		// Row2-2
		suspendChk = createCheckBox(thisArea, Messages.getString("OverviewPart.15"), issueDisplayValue.isSuspend()); //$NON-NLS-1$

	}

	/**
	 * この述語は、{@link OverviewPart}の右欄の上の期限のエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createDeadLineArea(Composite composite) {
		// Five columns: label, date text, calendar link, status image and status message.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 5;
		layout.marginHeight = 0;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//　Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.16"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);

		// Row-1-2
		deadLineTxt = createText(thisArea, issueDisplayValue.getDeadline());
		deadLineTxt.setLayoutData(textSizeS);
		
		ImageHyperlink calendarLink = new ImageHyperlink(thisArea, SWT.NONE);
		calendarLink.setImage(BtsPlugin.getInstance().getImage("calendar.gif")); //$NON-NLS-1$
		calendarLink.setBackground(COLOR_WHITE);
		calendarLink.setToolTipText(Messages.getString("OverviewPart.17")); //$NON-NLS-1$

		// Each click opens a calendar dialog action aimed at deadLineTxt.
		calendarLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(deadLineTxt);
				action.run();				
			}
		});
		
		// Reads back the text that was just set from issueDisplayValue.
		String deadLineStr = deadLineTxt.getText().trim();
		// Row-1-4
		limitLabelImg = toolkit.createLabel(thisArea, ""); //$NON-NLS-1$
		limitLabelImg.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// Row-1-5
		limitLabel = toolkit.createLabel(thisArea, ""); //$NON-NLS-1$
		GridData gridData = new GridData();
		limitLabel.setLayoutData(gridData);

		// 期限と現在の状態から表示するメッセージを決める。
		int judge = BTSUtility.judgeLimit(BTSUtility.createDate(deadLineStr),this.getIssueStatus().getValue());
		setDeadLineMessage(judge);
	}
/**
 * 選択されたチケットの状態と期限に応じて、期限切れ間際とか期限切れのメッセージを表示する。
 * @param judge 選択されたチケットの状態と期限の判定結果（2:期限切れ、1:期限間近、0:表示なし）
 */
private void setDeadLineMessage(int judge) {
	// Any value other than the three constants leaves both labels unchanged.
	if (judge == Issue.DEADLINE_OVER) {
			limitLabelImg.setImage(IMAGE_DEADLINE_ERROR);
			limitLabel.setText(Messages.getString("OverviewPart.44")); //$NON-NLS-1$
			limitLabel.setForeground(new Color(Display.getCurrent(),255,0,0 ));
		} else if (judge == Issue.DEADLINE_WARNING) {
			limitLabelImg.setImage(IMAGE_DEADLINE_WORNING);
			limitLabel.setText(Messages.getString("OverviewPart.45")); //$NON-NLS-1$
			limitLabel.setForeground(new Color(Display.getCurrent(),0,0,255 ));
		} else if (judge == Issue.DEADLINE_SAFE) {
			limitLabelImg.setImage(null);
			limitLabelImg.setText("    "); //$NON-NLS-1$
			limitLabel.setText("                                "); //$NON-NLS-1$
		}
}
/**
 * この述語は、{@link OverviewPart}の状態のエリアの生成をする。
 * @param composite 親コンポジット
 */
private void createStatusArea(Composite composite) {
		// Layout in four columns. The status label spans five rows. Row 1 is opened across three
		// columns. Row 2 is assigned, then the assignee label and combo. Rows 3 to 5 are resolved,
		// verified and closed, each across three columns.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		layout.verticalSpacing = 0;
		layout.marginHeight = 4;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.19"), SWT.RIGHT); //$NON-NLS-1$
		GridData gridData = new GridData();
		gridData.widthHint = WITH_LABEL_S;
		gridData.verticalAlignment = SWT.BEGINNING;
		gridData.verticalSpan = 5;
		label.setLayoutData(gridData);

		GridData colspan = new GridData();
		colspan.horizontalSpan=3;
		
		// ステータス：OPENED
		Button stOpenedRdi = createRadio(thisArea, IssueStatus.OPENED.getDescription(), issueDisplayValue
				.isStatusOpened());
		stOpenedRdi.setLayoutData(colspan);
		// The order of these adds sets the scan order in getIssueStatus and the statuses it can
		// return.
		statusRdiList.add(stOpenedRdi);
		// ステータス：ASSIGNED
		Button stAssignedRdi = createRadio(thisArea, IssueStatus.ASSIGNED.getDescription(),issueDisplayValue.isStatusAssigned());
		statusRdiList.add(stAssignedRdi);
		
		// 担当者ラベル
		this.userNameLbl = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.20"), SWT.RIGHT); //$NON-NLS-1$

		
		// 担当者入力コンボ
		this.userNameCmb = createCombo(thisArea,IssueUtility.getAssigned(), issueDisplayValue
				.getAssigned());
		userNameCmb.setLayoutData(comboSizeM);
		// The assignee entry is capped at 20 characters.
		userNameCmb.setTextLimit(20);
		// 割当済みの時だけ担当者入力可能にする。
		stAssignedRdi.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				Button assigned = (Button)e.widget;
				if(assigned.getSelection()) {
					userNameCmb.setEnabled(true);
					userNameLbl.setEnabled(true);
				} else {
					userNameCmb.setEnabled(false);
					userNameLbl.setEnabled(false);
				}
			}
		});
		// Sets the initial enabled state, because the listener fires only on later clicks.
		if(!stAssignedRdi.getSelection()) {
			userNameCmb.setEnabled(false);
			userNameLbl.setEnabled(false);
		}
		
		// ステータス：RESOLVED
		Button stResolvedRdi = createRadio(thisArea, IssueStatus.RESOLVED.getDescription(),issueDisplayValue.isStatusResolved());
		stResolvedRdi.setLayoutData(colspan);
		statusRdiList.add(stResolvedRdi);
		// ステータス：VERIFIED
		Button stVerifiedRdi = createRadio(thisArea, IssueStatus.VERIFIED.getDescription(),issueDisplayValue.isStatusVerified());
		stVerifiedRdi.setLayoutData(colspan);
		statusRdiList.add(stVerifiedRdi);
		// ステータス：CLOSED
		stClosedRdi = createRadio(thisArea, IssueStatus.CLOSED.getDescription(), issueDisplayValue.isStatusClosed());
		stClosedRdi.setLayoutData(colspan);
		statusRdiList.add(stClosedRdi);
	}

	/**
	 * この述語は、{@link OverviewPart}の優先度のエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createPriorityArea(Composite composite) {
		// Two columns: a label and the priority combo, filled from IssueUtility.getPriorities with
		// the issue's current priority passed in.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 2;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.21"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);

		// Row-1-2
		priorityCmb = createCombo(thisArea, IssueUtility.getPriorities(), issueDisplayValue
				.getPriority());
		priorityCmb.setLayoutData(comboSizeM);
		// Typed priorities are capped at 20 characters.
		priorityCmb.setTextLimit(20);
	}

	/**
	 * この述語は、{@link OverviewPart}の詳細のエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createDescriptionArea(Composite composite) {
		// The description is a multi-line text with both scroll bars, sized by textSizeLL.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 2;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// on row 1/1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.22"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeMB);

		// on row 1/2
		descTxt = createText(thisArea, issueDisplayValue.getDescription(),
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		descTxt.setLayoutData(textSizeLL);

	}

	/**
	 * この述語は、{@link OverviewPart}のタイトルのエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createTitleArea(Composite composite) {
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 2;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.23"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);
		// Row-1-2
		titleTxt = createText(thisArea, issueDisplayValue.getTitle());
		titleTxt.setLayoutData(textSizeL);
		// Titles are capped at 45 characters.
		titleTxt.setTextLimit(45);
	}

	/**
	 * この述語は、{@link OverviewPart}のカテゴリのエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createCategoryArea(Composite composite) {
		// Three columns: a label, the category combo and a link that opens the project
		// configuration dialog to edit the pull-down lists.
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 1;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.24"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);
		// Row-1-2
		categoryCmb = createCombo(thisArea, IssueUtility.getCategories(), issueDisplayValue
				.getCategory());
		categoryCmb.setLayoutData(comboSizeM);
		categoryCmb.setTextLimit(20);
		
		Link link = new Link(thisArea,SWT.NONE);
		link.setText(Messages.getString("OverviewPart.25")); //$NON-NLS-1$
		link.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				editPullDownMenuAction.run();
			}
		});
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalIndent = 5;
		link.setLayoutData(gridData);
		link.setBackground(COLOR_WHITE);
	}

	/**
	 * この述語は、{@link OverviewPart}のチケットIDのエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createIssueIDArea(Composite composite) {
		Composite thisArea = toolkit.createComposite(composite);
		toolkit.paintBordersFor(thisArea);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.26"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);
		// Row-1-2

		issueIdLbl = new CLabel(thisArea, SWT.LEFT);
		issueIdLbl.setText(issueDisplayValue.getDisplayIssueID());
		issueIdLbl.setBackground(COLOR_WHITE);
		issueIdLbl.setLayoutData(labelSizeL);
	}

	/**
	 * この述語は、{@link OverviewPart}の右下タイムスタンプのエリアの生成をする。
	 * @param composite 親コンポジット
	 */
	private void createTimeStampArea(Composite composite) {
		// Four label rows: creator, created, updated and version. A link below them spans both
		// columns.
		Composite thisArea = toolkit.createComposite(composite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-1-1
		Label label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.27"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);
		// Row-1-2
		createUserLbl = toolkit.createLabel(thisArea, issueDisplayValue.getCreateUser());
		createUserLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-2-1
		label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.28"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);
		// Row-2-2
		createDateLbl = toolkit.createLabel(thisArea, issueDisplayValue.getCreateDate());
		createDateLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-3-1
		label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.29"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);
		// Row-3-2
		updateDateLbl = toolkit.createLabel(thisArea, issueDisplayValue.getUpdateDate());
		updateDateLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-4-1
		label = toolkit.createLabel(thisArea, Messages.getString("OverviewPart.30"), SWT.RIGHT); //$NON-NLS-1$
		label.setLayoutData(labelSizeS);

		// Row-4-2
		versionLbl = toolkit.createLabel(thisArea, issueDisplayValue.getVersion());
		versionLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row-4-3 リンク
		Link link = new Link(thisArea,SWT.NONE);
		link.setText(Messages.getString("OverviewPart.31")); //$NON-NLS-1$
		link.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Switches the parent editor to its history page.
				parentEditor.changeHistoryPage();
			}
		});
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan=2;
		gridData.verticalIndent=5;
		link.setLayoutData(gridData);
		link.setBackground(COLOR_WHITE);
	}

	/**
	 * この述語は、現在選択状態にあるステータスを返す。
	 * @return IssueStatus
	 */ 
	private IssueStatus getIssueStatus() {
		// Maps the first selected radio back to its enum by its text. This works because each
		// radio's text came from IssueStatus descriptions. Example: if "resolved" is checked, the
		// scan passes opened and assigned and returns IssueStatus.RESOLVED.
		for (int idx = 0; idx < statusRdiList.size(); idx++) {
			Button statusRdi = (Button) statusRdiList.get(idx);
			if (statusRdi.getSelection()) {
				return IssueStatus.getEnumByDescription(statusRdi.getText());
			}
		}
		// Reached only when no radio is selected.
		throw new RuntimeException(Messages.getString("OverviewPart.32")); //$NON-NLS-1$
	}

	/**
	 * 編集したチケットの保存後のオペレーションをする述語
	 * @param savedIssue 保存後のチケットオブジェクト。
	 */	
	public void postSave(Issue savedIssue) {
		// The input is reset to the saved issue before the labels are read again from
		// issueDisplayValue.
		IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput) getEditorInput();
		//保存したBEANに変更。
		
		issueEditorInput.resetIssue(savedIssue);
		//読み込み
		versionLbl.setText(issueDisplayValue.getVersion());
		updateDateLbl.setText(issueDisplayValue.getUpdateDate());
		createDateLbl.setText(issueDisplayValue.getCreateDate());
		createUserLbl.setText(issueDisplayValue.getCreateUser());
		int issueID = savedIssue.getIssueID();
		// A zero ID keeps the current ID label text.
		if(issueID != 0) {
			issueIdLbl.setText(savedIssue.getDisplayIssueID());
		}
		// The deadline state is judged from the saved issue, not from the text field.
		int judge = BTSUtility.judgeLimit(savedIssue);
		setDeadLineMessage(judge);
		changeActivate();
		
		// The flag is cleared and the editor notified. fireIssueChange then disables save for type
		// R and D issues.
		this.dirty = false;
		firePropertyChange(ISaveablePart.PROP_DIRTY);
		fireIssueChange();
	}
/**
 * 選択したチケットの種別に応じて、
 * 保存・送信・投票・履歴出力の可否を切り替える。
 */	
private void changeActivate() {
	// Type letters: R enables send, vote and export. D enables send only. C and G disable save,
	// send and vote and enable export. Any other letter changes nothing. Save is left alone for R
	// and D, where fireIssueChange governs it.
	String type = issueDisplayValue.getIssue().getType();
	 
	if(type.equals("R")) { //$NON-NLS-1$
		sendIssueCmdAction.setEnabled(true);
		voteLink.setEnabled(true);
		openDetailsExportDlgAction.setEnabled(true);
	} else if (type.equals("D")) { //$NON-NLS-1$
		sendIssueCmdAction.setEnabled(true);
		voteLink.setEnabled(false);	// 投票不可
		openDetailsExportDlgAction.setEnabled(false);	// 履歴出力不可
	} else if (type.equals("C")) { //$NON-NLS-1$
		saveIssueAction.setEnabled(false);
		sendIssueCmdAction.setEnabled(false);
		voteLink.setEnabled(false);	// 投票不可
		openDetailsExportDlgAction.setEnabled(true);
	} else if (type.equals("G")) { //$NON-NLS-1$
		saveIssueAction.setEnabled(false);
		sendIssueCmdAction.setEnabled(false);
		voteLink.setEnabled(false);	// 投票不可
		openDetailsExportDlgAction.setEnabled(true);
	}
}

	/**
	 * 画面の入力をチェックする述語
	 * @return 入力が正しい場合はtrue
	 */
	private boolean validate() {

		// Checks run in order and stop at the first failure, each showing its own error dialog.
		// Example: a title of "   " trims to empty, so the title dialog appears and false is
		// returned.
		String category = categoryCmb.getText().trim();
		if (category.equals("")) { //$NON-NLS-1$
			MessageDialog.openError(BtsPlugin.getInstance().getShell(), Messages.getString("OverviewPart.33"), Messages.getString("OverviewPart.34")); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		String title = titleTxt.getText().trim();
		if (title.equals("")) { //$NON-NLS-1$
			MessageDialog.openError(BtsPlugin.getInstance().getShell(), Messages.getString("OverviewPart.35"), Messages.getString("OverviewPart.36")); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		// The deadline is optional. A non-blank value must parse through BTSUtility.createDate,
		// and a null result is rejected.
		String deadLine = deadLineTxt.getText().trim();
		// 入力されていたらチェック
		if (!deadLine.equals("")) { //$NON-NLS-1$
			Date date = BTSUtility.createDate(deadLineTxt.getText());
			if(date == null) {

				MessageDialog.openError(BtsPlugin.getInstance().getShell(), Messages.getString("OverviewPart.37"), Messages.getString("OverviewPart.38")); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 画面情報からIssueオブジェクトを生成する。
	 * @return 生成されたIssueオブジェクト。入力エラーの場合はnull。
	 */
	Issue getModifiedIssue() {
		// Returns null when validation fails, so callers must check before saving.
		if(!validate()) {
			return null;
		}
		Issue newIssue = new Issue();
		Issue oldIssue = issueDisplayValue.getIssue();
		// Editable fields are taken from the widgets untrimmed, even though validate checked
		// trimmed copies.
		newIssue.setCategory(categoryCmb.getText());
		newIssue.setTitle(titleTxt.getText());
		newIssue.setDescription(descTxt.getText());
		
		newIssue.setPriority(priorityCmb.getText());
		// Fails with the RuntimeException from getIssueStatus if no status radio is selected.
		newIssue.setStatus(this.getIssueStatus().getValue());
		newIssue.setAssigned(userNameCmb.getText());
		newIssue.setSecretBug(secretChk.getSelection());
		newIssue.setSuspend(suspendChk.getSelection());
		
		newIssue.setDeadline(BTSUtility.createDate(deadLineTxt.getText()));
		// Creator, dates, ID, type and version are copied unchanged from the old issue.
		newIssue.setCreateUser(oldIssue.getCreateUser());
		
		newIssue.setCreateDate(oldIssue.getCreateDate());
		newIssue.setUpdateDate(oldIssue.getUpdateDate());
		newIssue.setIssueID(oldIssue.getIssueID());
		newIssue.setType(oldIssue.getType());

		newIssue.setVersion(oldIssue.getVersion());
		
		// An issue with a null or empty fingerprint gets a new one from IssueUtility. Otherwise
		// the old fingerprint is kept, so votes and attachments tied to it still match.
		if(oldIssue.getFingerPrint() == null || "".equals(oldIssue.getFingerPrint())) { //$NON-NLS-1$
		IssueUtility.createFingerPrint(newIssue);
		} else {
			newIssue.setFingerPrint(oldIssue.getFingerPrint());
		}
		
		// Hands over the viewer's own input list. It is cast to ArrayList, so the input must be
		// that class.
		newIssue.setAttachmentList((ArrayList) attachViewer.getInput());
		return newIssue;
	}

	/**
	 * For types R and D, the save action's enabled state follows the dirty flag. Types C and G are
	 * left as changeActivate set them, with save disabled.
	 */
	protected void fireIssueChange() {
		String type = issueDisplayValue.getIssue().getType();
		if(type.equals("R")) { //$NON-NLS-1$
			saveIssueAction.setEnabled(this.dirty);
		} else if (type.equals("D")) { //$NON-NLS-1$
			saveIssueAction.setEnabled(this.dirty);
		} else if (type.equals("C")) { //$NON-NLS-1$
		} else if (type.equals("G")) { //$NON-NLS-1$
		}


	}

	/**
	 * フォーカス
	 * 
	 */
	public void setFocus() {
		// Focus goes to the title field, which createTitleArea must have created.
		titleTxt.setFocus();
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * 添付ファイルテーブルのコンテントプロバイダクラス
	 */
	private class AttachementTableContentProvider implements
			IStructuredContentProvider {
		/**
		 * The input must be a List. Each element becomes one row, in list order.
		 */
		public Object[] getElements(Object inputElement) {
			return ((List) inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * 添付ファイルテーブルラベルプロバイダクラス
	 */
	private static class AttachementTableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		final OverviewPart overviewPart;

		private AttachementTableLabelProvider(OverviewPart part) {
			this.overviewPart = part;
		}

		/**
		 * No column shows an image.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the attachment's display name. Any other index yields an empty string.
		 */
		public String getColumnText(Object element, int columnIndex) {
			Attachment attach = (Attachment) element;
			switch (columnIndex) {
			case 0:
				return attach.getDisplayName();
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}

	/**
	 * 添付ファイル削除処理のアクション
	 */
	private static class RemoveAttachmentAction extends Action {
		/**
		 * One instance serves every showing of the context menu. It reads the current selection
		 * each time it runs.
		 */
		final OverviewPart overviewPart;

		RemoveAttachmentAction(OverviewPart part) {
			this.overviewPart = part;
			setText(Messages.getString("OverviewPart.39")); //$NON-NLS-1$
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.action.Action#run()
		 */
		public void run() {
			// Does nothing without a selection. Otherwise it removes the attachment from both the
			// input list and the viewer, so the two stay in step, then marks the part dirty and
			// notifies the editor.
			Attachment attachment = overviewPart.getSelectionRecord();
			if (attachment != null) {
				// 削除。
				((List) overviewPart.attachViewer.getInput())
						.remove(attachment);
				overviewPart.attachViewer.remove(attachment);
				// 変更フラグをつける。
				overviewPart.dirty = true;
				overviewPart.firePropertyChange(ISaveablePart.PROP_DIRTY);
				overviewPart.fireIssueChange();
			}
		}

	}
}
