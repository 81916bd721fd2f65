/*
 * Modal dialog that asks for the export format and an optional header and footer, then for a
 * target file, and then runs IssueDetailsExport. createDialogArea lays out a format group of four
 * radio buttons, of which only HTML and XML are enabled, a two-row header and footer form, and a
 * separator. okPressed opens a save FileDialog whose filters and suggested name follow the chosen
 * format and the issue title. It closes this dialog only after the export has run, because
 * IssueDetailsExport reads the radio buttons, text fields and attachment viewer while it writes.
 */
package jp.pritelix.bts.ui.editor;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * issue詳細出力Dialogクラス
 */
public class IssueDetailsExportDialog extends Dialog implements Logging {

	/**
	 * Package-visible so IssueDetailsExport can read the header, footer, format buttons and
	 * attachment viewer directly.
	 */
	Text headerTxt;
	Text footerTxt;

	Button fileHTMRdi;
	private Button filePDFRdi;
	Button fileXMLRdi;
	private Button fileCSVRdi;
	// 添付ファイル一覧のビューア
	TableViewer attachViewer;
	// 呼び出しもととなるeditor
	private IssueMultiPageEditor parentEditor;

	/**
	 * コンストラクタ
	 */
	public IssueDetailsExportDialog(Shell shell, TableViewer attachViewer, IssueMultiPageEditor editor) {
		// The attachment viewer supplies the list whose size picks the attachment message in the
		// export; the editor supplies the issue title for the suggested file name.
		super(shell);
		this.attachViewer = attachViewer;
		this.parentEditor = editor;
	}

	/**
	 * Leaves attachViewer and parentEditor unset; okPressed reads parentEditor and the export
	 * reads attachViewer.
	 */
	public IssueDetailsExportDialog(IShellProvider provider) {
		super(provider);
	}

	/* (非 Javadoc)
	 * タイトルを設定
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("IssueDetailsExportDialog.0")); //$NON-NLS-1$
	}

	/**
	 * Dialogのメイン画面のセット
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// A failure while building any area is logged and shown, and the partly built composite is
		// still returned so the dialog opens.
		try {

			// 各領域のコンポーネントを構築する
			// 出力形式選択エリア
			createFileFormatArea(composite);
			// ヘッダーエリア
			createHeaderArea(composite);
			// セパレータ用Labelの追加
			createSeparatorLine(composite);

		} catch (Exception e) {
			// ここで例外はスローしない。
			String errMsg = Messages.getString("IssueDetailsExportDialog.9");
			logger.fatal(errMsg, e);
			BtsPlugin.getInstance().error(errMsg, e);
		}

		return composite;
	}

	/**
	 * 出力形式選択エリアの初期化する
	 */
	private void createFileFormatArea(Composite parent) throws Exception {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();

		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gridData);

		Group group = new Group(composite, SWT.NONE);
		group.setText(Messages.getString("IssueDetailsExportDialog.1")); //$NON-NLS-1$
		gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		group.setLayout(gridLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);

		group.setLayoutData(gridData);

		// No radio button is preselected in this method.
		fileHTMRdi = new Button(group, SWT.RADIO);
		fileHTMRdi.setText("HTML"); //$NON-NLS-1$
		fileXMLRdi = new Button(group, SWT.RADIO);
		fileXMLRdi.setText("XML"); //$NON-NLS-1$
		// PDF、CSVは未対応のため選択不可
		filePDFRdi = new Button(group, SWT.RADIO);
		filePDFRdi.setText("PDF"); //$NON-NLS-1$
		// PDF and CSV are shown but disabled, so they cannot be selected.
		filePDFRdi.setEnabled(false);
		fileCSVRdi = new Button(group, SWT.RADIO);
		fileCSVRdi.setText("CSV"); //$NON-NLS-1$
		fileCSVRdi.setEnabled(false);
	}

	/**
	 * ヘッダーエリアの初期化を行う
	 */
	private void createHeaderArea(Composite parent) throws Exception {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();

		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gridData);

		// Vertically centred layout data with a 220-pixel width hint, applied to the text fields
		// below.
		gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gridData.widthHint = 220;
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("IssueDetailsExportDialog.2")); //$NON-NLS-1$

		headerTxt = new Text(composite, SWT.BORDER);
		headerTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		headerTxt.setLayoutData(gridData);

		label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("IssueDetailsExportDialog.3")); //$NON-NLS-1$

		footerTxt = new Text(composite, SWT.BORDER);
		footerTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		footerTxt.setLayoutData(gridData);
	}

	private void createSeparatorLine(Composite c) {

		Label sepLabel = new Label(c, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData seplabelGd = new GridData(GridData.FILL_HORIZONTAL);
		seplabelGd.horizontalSpan = 1;

		sepLabel.setLayoutData(seplabelGd);

	}

	protected void createButtonsForButtonBar(Composite parent) {

		// The OK button gets its own label and is the default button; pressing it leads to
		// okPressed.
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("IssueDetailsExportDialog.4"), true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void okPressed() {
		String title = "";
		String filename = "";
		String[] filterExt;
		String[] filterNames;

		// FileDialogの生成
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		// HTML形式が選択された場合
		if (fileHTMRdi.getSelection()) {
			// With the HTML format and an issue titled Crash, the chooser suggests Crash.html and
			// filters on *.html, then *.*.
			filename = ".html";
			filterExt = new String[] { "*.html", "*.*" };
			dialog.setFilterExtensions(filterExt);
			filterNames = new String[] { Messages.getString("IssueDetailsExportDialog.5"), //$NON-NLS-1$
					Messages.getString("IssueDetailsExportDialog.6") }; //$NON-NLS-1$
			dialog.setFilterNames(filterNames);
		} else {
			// Any state other than HTML, including no selection, gets the XML extension and
			// filters here, although the export writes nothing when neither button is selected.
			filename = ".xml";
			filterExt = new String[] { "*.xml", "*.*" };
			dialog.setFilterExtensions(filterExt);
			filterNames = new String[] { Messages.getString("IssueDetailsExportDialog.7"), //$NON-NLS-1$
					Messages.getString("IssueDetailsExportDialog.8") }; //$NON-NLS-1$
			dialog.setFilterNames(filterNames);
		}
		// The suggested name uses the parent editor's current issue title followed by the
		// extension chosen above.
		Issue issue = parentEditor.getModifiedIssue();
		title = issue.getTitle();
		dialog.setFileName(title + filename);

		// Dialogを表示
		String fileName = dialog.open();

		// 選択されたディレクトリのパスを取得
		String filterPath = dialog.getFilterPath();

		// キャンセルされた場合は何もしない
		if (fileName == null) {
			// Cancelling the file chooser returns without calling super.okPressed, so this dialog
			// stays open.
			return;
		}

		// 出力処理を呼び出す
		IssueDetailsExport issueDetailsExport = new IssueDetailsExport(this, fileName, filterPath);
		// Write errors are caught inside IssueDetailsExport.outputFile, so the dialog closes below
		// even if writing failed.
		issueDetailsExport.exportRun();

		super.okPressed();
	}
}
