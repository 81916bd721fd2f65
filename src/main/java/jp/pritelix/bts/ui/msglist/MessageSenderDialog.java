/*
 * Dialog for writing and sending a user message, with an optional attachment, to one participant
 * or to all of them. Callers set the defaults (reply text, preselected recipient, send-to-all)
 * before open, because createDialogArea reads them when it builds the widgets. okPressed picks the
 * targets, builds the packet, reads and stores any attachment, and then sends to each target with
 * SendMessage. It then saves this user's own copy through MessagePacketFacade, closes, and
 * afterwards warns about any recipients that failed.
 */
package jp.pritelix.bts.ui.msglist;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.command.client.SendMessage;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.MessageType;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IOUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * メッセージ送信ダイアログ
 * <p>
 * 参加者1人または全員へユーザーメッセージ(添付ファイル可)を送信し、自分の控えを保存する。
 */
public class MessageSenderDialog extends Dialog implements Logging {

	/** 規定値:返信の引用部分 */
	private String replyMessage = null;

	/** 規定値:送信先 */
	private ClientInfo clientInfo = null;

	/** 規定値:全員への送信 */
	private boolean sendAll = false;

	/** 送信先候補(自分以外の参加者) */
	private ClientInfo[] members;

	/**
	 * Its entries are in the same order as members, so a combo index is also an index into
	 * members.
	 */
	private Combo memberCmb;

	private Button sendAllChk;

	private Text messageTxt;

	private Text attachTxt;

	/**
	 * @param parentShell 親シェル
	 */
	public MessageSenderDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("MessageSenderDialog.0")); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);

		// 送信先
		new Label(composite, SWT.NULL).setText(Messages.getString("MessageSenderDialog.1")); //$NON-NLS-1$
		memberCmb = new Combo(composite, SWT.READ_ONLY);
		memberCmb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		List list = new ArrayList();
		ClientInfo[] clients = ClientList.getClientInfoList();
		for (int i = 0; i < clients.length; i++) {
			// 自分自身には送信しない
			if (!BTSUtility.isLocalHost(clients[i])) {
				list.add(clients[i]);
				memberCmb.add(clients[i].getClientName() + " (" + clients[i].getClientAddress() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				if (clients[i].equals(clientInfo)) {
					// list.size() - 1 is the index of the entry just added, which matches its
					// position in the combo.
					memberCmb.select(list.size() - 1);
				}
			}
		}
		members = (ClientInfo[]) list.toArray(new ClientInfo[0]);

		sendAllChk = new Button(composite, SWT.CHECK);
		sendAllChk.setText(Messages.getString("MessageSenderDialog.2")); //$NON-NLS-1$
		sendAllChk.setSelection(sendAll);
		// The combo is disabled while sending to all, and the checkbox listener keeps it that way.
		memberCmb.setEnabled(!sendAll);
		sendAllChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				memberCmb.setEnabled(!sendAllChk.getSelection());
			}
		});

		// 本文
		Label label = new Label(composite, SWT.NULL);
		label.setText(Messages.getString("MessageSenderDialog.3")); //$NON-NLS-1$
		label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		messageTxt = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.widthHint = 400;
		gridData.heightHint = 150;
		messageTxt.setLayoutData(gridData);
		if (replyMessage != null) {
			messageTxt.setText(replyMessage);
		}

		// 添付ファイル
		new Label(composite, SWT.NULL).setText(Messages.getString("MessageSenderDialog.4")); //$NON-NLS-1$
		attachTxt = new Text(composite, SWT.SINGLE | SWT.BORDER);
		attachTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText(Messages.getString("MessageSenderDialog.5")); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// open returns null when the file dialog is cancelled, leaving the field
				// unchanged.
				String path = new FileDialog(getShell(), SWT.OPEN).open();
				if (path != null) {
					attachTxt.setText(path);
				}
			}
		});

		return composite;
	}

	/**
	 * 送信先に送り、自分の控えを保存して閉じる。送信先がない場合、添付ファイルが読めない場合は閉じない。
	 */
	protected void okPressed() {
		// With the checkbox set every member is a target; otherwise only the selected one. An
		// empty result shows an error and the dialog stays open.
		ClientInfo[] targets = members;
		if (!sendAllChk.getSelection()) {
			int index = memberCmb.getSelectionIndex();
			// -1 means no member is selected in the combo.
			targets = index == -1 ? new ClientInfo[0] : new ClientInfo[] { members[index] };
		}
		if (targets.length == 0) {
			MessageDialog.openError(getShell(), Messages.getString("MessageSenderDialog.0"), Messages.getString("MessageSenderDialog.6")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		MessagePacket message = new MessagePacket();
		message.setMessageType(MessageType.USER_VALUE);
		message.setFromUser(CurrentProject.getInsance().getProjectConfig().getUserName());
		message.setSent(new Date());
		message.setMessage(messageTxt.getText());

		String path = attachTxt.getText().trim();
		if (!"".equals(path)) { //$NON-NLS-1$
			try {
				// Only the file name is stored in the packet, not its full path.
				message.setAttachFileName(new File(path).getName());
				message.setAttachFile(IOUtility.read(path));
				// Compresses the bytes in the packet and keeps them in the project folder.
				new AttachmentUtility().writeWorkspaceFromLocal(message);
			} catch (Exception e) {
				// On any failure with the attachment nothing is sent or saved, and the dialog
				// stays open.
				logger.error(path, e);
				MessageDialog.openError(getShell(), Messages.getString("MessageSenderDialog.0"), Messages.getString("MessageSenderDialog.7") + path); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}

		StringBuffer failed = new StringBuffer();
		for (int i = 0; i < targets.length; i++) {
			// Each target gets its own SendMessage built from its address and port.
			SendMessage send = new SendMessage(new NetworkConfig(), targets[i].getClientAddress(), targets[i].getPort().intValue());
			send.setMessagePacket(message);
			// A failure for one member is logged and the others are still sent to.
			try {
				send.execute();
			} catch (Exception e) {
				logger.fatal(targets[i], e);
			}
			// isSuccessful is checked even after an exception; two failed members give a list of
			// the form "\n  A\n  B" in the warning.
			if (!send.isSuccessful()) {
				failed.append("\n  ").append(targets[i].getClientName()); //$NON-NLS-1$
			}
		}

		// 自分の控えを保存する
		new MessagePacketFacade().addMessage(message);

		// The own copy is saved even if every send failed; the dialog then closes.
		super.okPressed();

		if (failed.length() != 0) {
			// The dialog's shell is closed by this point, so the warning uses the parent shell.
			MessageDialog.openWarning(getParentShell(), Messages.getString("MessageSenderDialog.0"), Messages.getString("MessageSenderDialog.8") + failed); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param replyMessage 本文の規定値(返信の引用部分)
	 */
	public void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}

	/**
	 * @param clientInfo 規定の送信先(nullは指定なし)
	 */
	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	/**
	 * @param sendAll 全員への送信を規定とするか
	 */
	public void setSendAll(boolean sendAll) {
		this.sendAll = sendAll;
	}
}
