/*
 * Builds an export snapshot of the issue open in the active editor and writes it to the file
 * chosen in IssueDetailsExportDialog, as XML or as HTML. exportRun first copies output.css into
 * the target directory. It then has setDetails fill an OutputDetails bean from the issue and from
 * the dialog's header, footer and attachment viewer, and passes the bean to outputFile. The
 * dialog's radio buttons, read while writing, pick the format. For HTML the bean is serialized to
 * tmp.xml in the same directory and then transformed with the bundled outputDetails.xsl into the
 * chosen file.
 */
package jp.pritelix.bts.ui.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.data.OutputDetails;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

/**
 * issueレポート出力処理クラス
 */
public class IssueDetailsExport implements Logging {

	/**
	 * Source of the format choice, header and footer text and attachment list; all are read during
	 * the export, so its widgets must still be alive when exportRun runs.
	 */
	private IssueDetailsExportDialog dialog;
	/**
	 * fileName is the full path returned by the save dialog; filterPath is the directory where
	 * output.css and the intermediate tmp.xml are written.
	 */
	private String fileName = null;
	private String filterPath;

	// コンストラクター
	public IssueDetailsExport(IssueDetailsExportDialog dialog, String fileName, String filterPath) {
		this.dialog = dialog;
		this.fileName = fileName;
		this.filterPath = filterPath;
	}

	/**
	 * 出力処理実行メソッド
	 */
	public void exportRun() {

		// The stylesheet is copied before the format is checked, so it is placed in the target
		// directory for XML exports as well.
		BtsPlugin.getInstance().copy("doc/output.css", filterPath + "/output.css");

		// Filesを出力
		outputFile(setDetails());
	}

	/**
	 * issue情報をファイルへ出力する
	 * 
	 * [XML]...シリアライズして出力
	 * [HTML]...一旦Beanの内容をXMLとして出力後、XSLを使用しHTMLに変換して出力
	 */
	private void outputFile(Object obj) {
		try {

			// If neither the XML nor the HTML button is selected, nothing is written and no error
			// is raised.
			if (dialog.fileXMLRdi.getSelection()) {
				// serielizeにより、Beanの内容をXMLとして出力する
				File oFile = new File(fileName);
				BTSUtility.serialize(oFile, obj);
			} else if (dialog.fileHTMRdi.getSelection()) {
				// serielizeにより、Beanの内容をXMLとして出力する
				File outputFile = new File(filterPath + "/tmp.xml");
				BTSUtility.serialize(outputFile, obj);

				// XMLに変換されたBeanファイルをHTMLに変換して出力する
				// XSLファイルをストリーム参照する
				TransformerFactory tFactory = TransformerFactory.newInstance();
				URL url = BtsPlugin.getInstance().getURL("doc/outputDetails.xsl");
				// The streams are closed also when the transform fails, so no file stays open.
				try (InputStream xslStream = url.openStream()) {
					// The transformer is compiled from the bundled XSL stream, and its output is
					// forced to UTF-8 whatever the stylesheet declares.
					Transformer transformer = tFactory.newTransformer(new StreamSource(xslStream));
					transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

					// 入出カファイルの指定を行い、XSLに沿って処理を行う
					try (InputStream inputStream = new FileInputStream(filterPath + "/tmp.xml");
							OutputStream outputStream = new FileOutputStream(fileName)) {
						// Reads the tmp.xml serialized just above and writes the transformed
						// result to the user's chosen file.
						transformer.transform(new StreamSource(inputStream), new StreamResult(outputStream));
					}
				}
			}
		} catch (Exception e) {
			// ここで例外はスローしない。
			String errmsg = Messages.getString("IssueDetailsExport.3");
			// Any failure in serializing or transforming is logged and shown to the user here, so
			// exportRun returns normally to the dialog.
			logger.fatal(errmsg, e);
			BtsPlugin.getInstance().error(errmsg, e);
		}

	}

	/**
	 * BeanにissueBeanの内容をセットする
	 * 
	 * @return OutputDetails
	 */
	private OutputDetails setDetails() {

		// The issue comes from the plugin's active editor rather than from the dialog's parent
		// editor, and getModifiedIssue returns what that editor's overview page holds.
		IssueMultiPageEditor multiEditor = BtsPlugin.getInstance().getActiveEditor();
		Issue issue = multiEditor.getModifiedIssue();

		OutputDetails outputDetails = new OutputDetails();
		outputDetails.setIssueId(issue.getDisplayIssueID());
		outputDetails.setCreateUser(issue.getCreateUser());
		outputDetails.setCategory(issue.getCategory());
		outputDetails.setTitle(issue.getTitle());
		outputDetails.setDescription(issue.getDescription());
		outputDetails.setPriority(issue.getPriority());
		// The raw status value is mapped through IssueStatus to its description text.
		outputDetails.setStatus(IssueStatus.getEnumFromValue(issue.getStatus()).getDescription());
		outputDetails.setAssigned(issue.getAssigned());
		// The deadline uses a date-only pattern, while the create and update dates use
		// BTSUtility's default format.
		outputDetails.setDeadLine(BTSUtility.formatDate(issue.getDeadline(), "yyyy/MM/dd"));
		outputDetails.setCreateDate(BTSUtility.formatDate(issue.getCreateDate()));
		outputDetails.setUpdateDate(BTSUtility.formatDate(issue.getUpdateDate()));
		// Header and footer are trimmed, so input of only spaces becomes an empty string.
		outputDetails.setHeader(dialog.headerTxt.getText().trim());
		outputDetails.setFooter(dialog.footerTxt.getText().trim());

		// Boolean flags are written as the strings ON or OFF.
		if (issue.getSecretBug()) {
			outputDetails.setSecretBug("ON");
		} else {
			outputDetails.setSecretBug("OFF");
		}

		if (issue.getSuspend()) {
			outputDetails.setSuspend("ON");
		} else {
			outputDetails.setSuspend("OFF");
		}

		// 添付ファイルの有無に応じたメッセージをセット
		if (((List) dialog.attachViewer.getInput()).size() == 0) {
			outputDetails.setAttach(Messages.getString("IssueDetailsExport.0"));
		} else {
			outputDetails.setAttach(Messages.getString("IssueDetailsExport.1"));
		}

		return outputDetails;

	}

}
