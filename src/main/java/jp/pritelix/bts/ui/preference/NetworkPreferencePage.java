/*
 * Preference page for the network settings: four multicast address octets, the multicast port, the
 * TCP port, and the send and sync timeouts. All of them are held as integers in the plugin's
 * preference store under the key constants declared at the bottom. The constructor registers the
 * default constants in the store. createFieldEditors builds three titled groups stacked
 * vertically, sizes each text field and registers all eight editors so the framework loads,
 * validates and stores them. BtsPreference reads the same keys back and converts them for callers.
 */
package jp.pritelix.bts.ui.preference;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A setting dialog of Network.
 * 
 */
public class NetworkPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Constructor.
	 * 
	 */
	public NetworkPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(BtsPlugin.getInstance().getPreferenceStore());
		// Defaults must be in the store before the editors load, because an unset key and Restore
		// Defaults both resolve to these values.
		initializeDefaults();
	}

	/**
	 * Function to be set to default value.
	 * 
	 */
	private void initializeDefaults() {
		IPreferenceStore store = getPreferenceStore();
		store.setDefault(ADDRESS1, DEFAULT_ADDRESS1);
		store.setDefault(ADDRESS2, DEFAULT_ADDRESS2);
		store.setDefault(ADDRESS3, DEFAULT_ADDRESS3);
		store.setDefault(ADDRESS4, DEFAULT_ADDRESS4);
		store.setDefault(MULTIPORT, DEFAULT_MULTIPORT);
		store.setDefault(TCPPORT, DEFAULT_TCPPORT);
		store.setDefault(SEND_TIMEOUT, DEFAULT_SEND_TIMEOUT);
		store.setDefault(SYNC_TIMEOUT, DEFAULT_SYNC_TIMEOUT);
	}

	/**
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {

		Composite composite = getFieldEditorParent();

		// A child composite with a vertical RowLayout stacks the intro label and the three groups
		// 10 pixels apart, leaving the parent's grid layout to the framework.
		composite = new Composite(composite, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.spacing = 10;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("NetworkPreferencePage.0"));

		// マルチキャストポート
		Group mpGroup = new Group(composite, SWT.NONE);
		mpGroup.setText(Messages.getString("NetworkPreferencePage.1"));
		// The fourth argument is the text limit: three digits per octet, five for each port
		// (enough for 65535) and two for each timeout, which allows at most 99 seconds.
		IntegerFieldEditor address1 = new IntegerFieldEditor(ADDRESS1,
				Messages.getString("NetworkPreferencePage.3"), mpGroup, 3);
		// The other three octet editors use "." as their label, so the row reads like a dotted
		// address.
		IntegerFieldEditor address2 = new IntegerFieldEditor(ADDRESS2, ".",
				mpGroup, 3);
		IntegerFieldEditor address3 = new IntegerFieldEditor(ADDRESS3, ".",
				mpGroup, 3);
		IntegerFieldEditor address4 = new IntegerFieldEditor(ADDRESS4, ".",
				mpGroup, 3);
		IntegerFieldEditor port = new IntegerFieldEditor(MULTIPORT, Messages
				.getString("NetworkPreferencePage.4"), mpGroup, 5);
		GridLayout mpLayout = new GridLayout();
		// Columns are counted in controls, and each IntegerFieldEditor adds a label and a text
		// field, so eight columns match the four octet editors.
		mpLayout.numColumns = 8;
		mpLayout.marginRight = 110;
		mpGroup.setLayout(mpLayout);

		// ＴＣＰポート
		Group tcpGroup = new Group(composite, SWT.NONE);
		tcpGroup.setText(Messages.getString("NetworkPreferencePage.2"));
		IntegerFieldEditor tcpPort = new IntegerFieldEditor(TCPPORT, Messages
				.getString("NetworkPreferencePage.5"), tcpGroup, 5);

		GridLayout tcpLayout = new GridLayout();
		tcpLayout.numColumns = 2;
		tcpLayout.marginRight = 258;
		tcpGroup.setLayout(tcpLayout);


		// タイムアウト
		Group timeoutGroup = new Group(composite, SWT.NONE);
		timeoutGroup
				.setText(Messages.getString("NetworkPreferencePage.6"));
		IntegerFieldEditor sendTimeout = new IntegerFieldEditor(SEND_TIMEOUT,
				Messages.getString("NetworkPreferencePage.7"), timeoutGroup, 2);
		// Each timeout row gets a third control, a unit label after the text field, which is why
		// this group uses three columns.
		new Label(timeoutGroup, SWT.NONE).setText(Messages
				.getString("NetworkPreferencePage.8"));
		IntegerFieldEditor syncTimeout = new IntegerFieldEditor(SYNC_TIMEOUT,
				Messages.getString("NetworkPreferencePage.9"), timeoutGroup, 2);
		new Label(timeoutGroup, SWT.NONE).setText(Messages
				.getString("NetworkPreferencePage.10"));

		GridLayout timeoutLayout = new GridLayout();
		timeoutLayout.numColumns = 3;
		timeoutLayout.marginRight = 233;
		timeoutGroup.setLayout(timeoutLayout);

		// マルチキャスト
		GridData data1 = (GridData) address1.getTextControl(mpGroup)
				.getLayoutData();
		// Each width hint assumes the editor gave its text control GridData; the pixel width comes
		// from the dialog font and TEXT_FIELD_WIDTH characters.
		data1.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		GridData data2 = (GridData) address2.getTextControl(mpGroup)
				.getLayoutData();
		data2.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		GridData data3 = (GridData) address3.getTextControl(mpGroup)
				.getLayoutData();
		data3.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		GridData data4 = (GridData) address4.getTextControl(mpGroup)
				.getLayoutData();
		data4.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		GridData data5 = (GridData) port.getTextControl(mpGroup)
				.getLayoutData();
		data5.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		// ＴＣＰ
		GridData data7 = (GridData) tcpPort.getTextControl(tcpGroup)
				.getLayoutData();
		data7.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		// タイムアウト
		GridData data8 = (GridData) sendTimeout.getTextControl(timeoutGroup)
				.getLayoutData();
		data8.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		GridData data9 = (GridData) syncTimeout.getTextControl(timeoutGroup)
				.getLayoutData();
		data9.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

		// Only editors passed to addField are loaded, reset and stored by the page; constructing
		// them only builds controls.
		addField(address1);
		addField(address2);
		addField(address3);
		addField(address4);
		addField(port);
		addField(tcpPort);
		addField(sendTimeout);
		addField(syncTimeout);

	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	// マルチキャストアドレス
	public static final String ADDRESS1 = "Address1";
	/**
	 * These key strings are shared with BtsPreference; renaming one leaves values already stored
	 * under the old key unread.
	 */
	public static final String ADDRESS2 = "Address2";
	public static final String ADDRESS3 = "Address3";
	public static final String ADDRESS4 = "Address4";

	public static final String MULTIPORT = "MultiPort";

	public static final String TCPPORT = "TcpPort";

	public static final String SEND_TIMEOUT = "Send_Timeout";
	public static final String SYNC_TIMEOUT = "Sync_Timeout";

	// 設定初期値
	public static final int DEFAULT_ADDRESS1 = 224;
	/**
	 * Together with DEFAULT_ADDRESS1, these give the default multicast address 224.0.0.1.
	 */
	public static final int DEFAULT_ADDRESS2 = 0;
	public static final int DEFAULT_ADDRESS3 = 0;
	public static final int DEFAULT_ADDRESS4 = 1;

	public static final int DEFAULT_MULTIPORT = 4342;

	public static final int DEFAULT_TCPPORT = 4344;

	/**
	 * Timeout defaults are in seconds; BtsPreference multiplies them by 1000.
	 */
	public static final int DEFAULT_SEND_TIMEOUT = 10;
	public static final int DEFAULT_SYNC_TIMEOUT = 25;
	
	/**
	 * Width of each text field in average characters of the dialog font.
	 */
	private static final int TEXT_FIELD_WIDTH = 6;

}
