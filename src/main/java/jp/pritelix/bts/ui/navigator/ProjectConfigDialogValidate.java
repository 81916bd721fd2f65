package jp.pritelix.bts.ui.navigator;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * プロジェクト設定ダイアログの入力チェックを行うクラスです。
 * <p>
 * 各メソッドは不正な入力の場合、ダイアログにエラーメッセージを表示して false を返し、
 * 正しい入力の場合、エラーメッセージを消して true を返します。
 */
public class ProjectConfigDialogValidate {

	/** チェック対象のダイアログ */
	private ProjectConfigDialog dialog;

	/**
	 * コンストラクタ
	 * 
	 * @param dialog チェック対象のダイアログ
	 */
	public ProjectConfigDialogValidate(ProjectConfigDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * プロジェクト名をチェックします。必須です。
	 * 
	 * @param text プロジェクト名
	 * @return 正しい場合 true
	 */
	public boolean validateProjectName(Text text) {
		if (isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.0")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * ユーザ名をチェックします。必須です。
	 * 
	 * @param text ユーザ名
	 * @return 正しい場合 true
	 */
	public boolean validateUserName(Text text) {
		if (isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.1")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * SSIDをチェックします。必須で、既存のプロジェクトと重複してはいけません。
	 * 
	 * @param text SSID
	 * @return 正しい場合 true
	 */
	public boolean validateSsid(Text text) {
		if (isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.2")); //$NON-NLS-1$
		}
		// The SSID names the settings section and the data directory, so it must be unused.
		if (ProjectConfigManager.getProjectConfig(text.getText().trim()) != null) {
			return error(Messages.getString("ProjectConfigDialogValidate.3")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * 優先度をチェックします。カンマ区切りで、空の項目があってはいけません。
	 * 
	 * @param text 優先度
	 * @return 正しい場合 true
	 */
	public boolean validatePriority(Text text) {
		if (isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.4")); //$NON-NLS-1$
		}
		// split drops trailing empty items, so -1 keeps them and "High,,Low" or "High," fail.
		String[] items = text.getText().trim().split(",", -1); //$NON-NLS-1$
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().length() == 0) {
				return error(Messages.getString("ProjectConfigDialogValidate.5")); //$NON-NLS-1$
			}
		}
		return ok();
	}

	/**
	 * 投票数の警告値をチェックします。チェックされている場合、0以上の整数が必須です。
	 * 
	 * @param check 投票数警告のチェック
	 * @param text 投票数
	 * @return 正しい場合 true
	 */
	public boolean validateVote(Button check, Text text) {
		// With the box unchecked, any text passes, including an empty one.
		if (check.getSelection() && !isNumber(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.6")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * 期限前の警告日数をチェックします。チェックされている場合、0以上の整数が必須です。
	 * 
	 * @param check 期限警告のチェック
	 * @param text 日数
	 * @return 正しい場合 true
	 */
	public boolean validateUntilDeadLine(Button check, Text text) {
		if (check.getSelection() && !isNumber(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.7")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * SMTPサーバをチェックします。メール送信がチェックされている場合、必須です。
	 * 
	 * @param check メール送信のチェック
	 * @param text SMTPサーバ
	 * @return 正しい場合 true
	 */
	public boolean validateSmtp(Button check, Text text) {
		if (check.getSelection() && isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.8")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * 送信者アドレスをチェックします。メール送信がチェックされている場合、必須です。
	 * 
	 * @param check メール送信のチェック
	 * @param text 送信者アドレス
	 * @return 正しい場合 true
	 */
	public boolean validateSender(Button check, Text text) {
		if (check.getSelection() && isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.9")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * 送信先アドレスをチェックします。メール送信がチェックされている場合、必須です。
	 * 
	 * @param check メール送信のチェック
	 * @param text 送信先アドレス(カンマ区切り)
	 * @return 正しい場合 true
	 */
	public boolean validateRecipient(Button check, Text text) {
		if (check.getSelection() && isBlank(text)) {
			return error(Messages.getString("ProjectConfigDialogValidate.10")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * 固定同期サーバのアドレスの1オクテットをチェックします。
	 * 固定同期がチェックされている場合、0から255の整数が必須です。
	 * 
	 * @param check 固定同期のチェック
	 * @param text アドレスの1オクテット
	 * @return 正しい場合 true
	 */
	public boolean validateAddress(Button check, Text text) {
		// && stops before parseInt unless isNumber matched. The 9-digit cap keeps the value within
		// int, so parseInt never throws here. For example, "255" passes, while "256", "-1" and ""
		// fail.
		if (check.getSelection()
				&& !(isNumber(text) && Integer.parseInt(text.getText().trim()) <= 255)) {
			return error(Messages.getString("ProjectConfigDialogValidate.11")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * 固定同期サーバのポートをチェックします。
	 * 固定同期がチェックされている場合、0から65535の整数が必須です。
	 * 
	 * @param check 固定同期のチェック
	 * @param text ポート
	 * @return 正しい場合 true
	 */
	public boolean validatePort(Button check, Text text) {
		// The same guard applies here: "65535" passes and "65536" fails.
		if (check.getSelection()
				&& !(isNumber(text) && Integer.parseInt(text.getText().trim()) <= 65535)) {
			return error(Messages.getString("ProjectConfigDialogValidate.12")); //$NON-NLS-1$
		}
		return ok();
	}

	/**
	 * Blank means empty after trimming, as the dialog trims every value before saving.
	 */
	private boolean isBlank(Text text) {
		return text.getText().trim().length() == 0;
	}

	/**
	 * Digits only (1 to 9 of them), so the value parses with Integer.parseInt and is not negative.
	 */
	private boolean isNumber(Text text) {
		// Leading zeros are allowed: "007" passes and parses as 7.
		return text.getText().trim().matches("[0-9]{1,9}"); //$NON-NLS-1$
	}

	private boolean error(String message) {
		// Each check replaces the dialog's message, and ok() clears any message. Callers must
		// therefore stop at the first false, or a later passing check erases the error.
		dialog.setErrorMessage(message);
		return false;
	}

	private boolean ok() {
		dialog.setErrorMessage(null);
		return true;
	}
}
