/*
 * Broadcasts an issue to the peers currently held in the client list and records the result on
 * this machine. run() resets the list to this machine's own entry, sends a JOIN and stamps
 * lastJoinTime. sendIssue() later reads the list inside a cancellable progress dialog, rejoining
 * first if that stamp is stale, and collects in sendUserList each peer whose send reported
 * success. saveMessage() turns sendUserList into a local notification stored through the message
 * facade, so it should follow sendIssue() to list that send's recipients. sendMail() starts mail
 * delivery on its own thread when the project enables it.
 */
package jp.pritelix.bts.ui.action;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;

import jp.pritelix.bts.command.client.Join;
import jp.pritelix.bts.command.client.SendIssue;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.BtsMailSender;
import jp.pritelix.bts.util.Logging;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * issueを送信する。
 */
public class SendIssueAction extends Action implements Logging {
	// 送信先の抽出を行う最終JOIN時間からの経過時間間隔。
	private static final int OK_PRESS_INTERVAL = 30000;	// 30秒

	// 最終JOIN時間
	private long lastJoinTime = System.currentTimeMillis();

	// 送信先
	protected ArrayList sendUserList = new ArrayList();

	/**
	 * The list is cleared and given only this machine's entry before the JOIN, so it holds nothing
	 * from earlier rounds; the stamp is taken after execute() returns, and sendIssue compares
	 * against it.
	 */
	public void run() {
		// リストを初期化する。
		ClientList.clear();
		ClientList.addMyInfo();
		
		// リストを取得するために、JOINを行う。
		Join join = new Join(new NetworkConfig());
		join.execute();
		
		// 最終JOIN時間を記録する。
		lastJoinTime = System.currentTimeMillis();
	}
	
	/**
	 * issueを送信する。
	 * @param issue
	 */
	protected void sendIssue(final Issue issue){
		// The work runs in a forked, cancellable progress dialog; a cancel raises
		// InterruptedException, which reaches the outer catch and shows an information dialog,
		// while a wrapped InvocationTargetException is only written to the error log.
		try {
			IRunnableWithProgress progress = new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException{
					// Cleared on every call so the list holds only this send's successful
					// recipients, which saveMessage and subclasses read afterwards.
					sendUserList.clear();
					
					monitor.subTask(Messages.getString("SendIssueAction.0")); //$NON-NLS-1$
					
					long now = System.currentTimeMillis();
					// If more than 30 s (30000 ms) have passed since the last JOIN, the client
					// list may be stale, so JOIN again and wait 5 s instead of 2 s. For example,
					// with a JOIN at t=0 and a send at t=45 s, it rejoins. lastJoinTime is also set
					// at construction, so a send 30 s after construction without run() rejoins too.
					if(now - lastJoinTime > OK_PRESS_INTERVAL){
						// この時点でJOINを行う
						Join join = new Join(new NetworkConfig());
						join.execute();

						// 送信先参加者が受信準備をする時間を与える。
						Thread.sleep(5000);
					}else{
						// 送信先参加者が受信準備をする時間を与える。
						Thread.sleep(2000);
					}
					// ClientListを取得する。
					ClientInfo[] clientInfo = ClientList.getClientInfoList();
					
					// The total is the number of list entries including this machine's own, and
					// worked(1) runs for every entry, skipped ones too, so the bar reaches its
					// total.
					monitor.beginTask(Messages.getString("SendIssueAction.1"), clientInfo.length); //$NON-NLS-1$
					
					for(int i=0;i<clientInfo.length;i++){
						ClientInfo info = clientInfo[i];
						
						// Cancellation is checked once per client before its send, so a send
						// already under way is finished first.
						if(monitor.isCanceled())
							throw new InterruptedException();
						
						// 自分のPCには送信しない。
						if(BTSUtility.isLocalHost(info) == false){
							// 送信アクションを作成する。
							SendIssue send = new SendIssue(new NetworkConfig(),info.getClientAddress(),info.getPort());
							send.setIssue(issue);
							monitor.subTask(Messages.getString("SendIssueAction.2") + info.getClientName()+ Messages.getString("SendIssueAction.3")); //$NON-NLS-1$ //$NON-NLS-2$
							
							// An exception from one client is logged and the loop goes on to the
							// next client.
							try{
								// コマンドを実現する。
								send.execute();
							}catch(Exception e){
								logger.fatal(Messages.getString("SendIssueAction.4")+info,e); //$NON-NLS-1$
							}
							
							// 送信終わったクライアント情報を記録する。
							if(send.isSuccessful()){
								// Only peers whose command reports success are kept, so the
								// notification and recipient dialog list these rather than every
								// client tried.
								sendUserList.add(info);
							}
						}
						monitor.worked(1);
					}
					monitor.done();
				}
			};
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(
					BtsPlugin.getInstance().getShell());
			// dialog.run blocks until the runnable ends, so sendUserList is complete when
			// sendIssue returns.
			dialog.run(true,true,progress);
		}catch(InvocationTargetException e){
			BtsPlugin.getInstance().errorlog(e);
		}catch(InterruptedException e1){
			MessageDialog.openInformation(BtsPlugin.getInstance().getShell(), 
					Messages.getString("SendIssueAction.5"),//$NON-NLS-1$
					Messages.getString("SendIssueAction.6")//$NON-NLS-1$
					);
		}
	}


	/**
	 * 通知を保存する。
	 */
	protected void saveMessage(Issue newIssue,String type){
		// 送信したメッセージをローカルPCに保存する。
		MessagePacket message = new MessagePacket();
		
		// The stored message always has type "I"; the type argument is stored separately and also
		// picks the last line: "R" adds the version, "G" adds a fixed text, any other value adds
		// nothing.
		ProjectConfig conf = CurrentProject.getInsance().getProjectConfig();
		
		message.setFromUser(conf.getUserName());
		message.setMessageType("I"); //$NON-NLS-1$
		message.setSent(new Date());
		message.setFingerPrint(newIssue.getFingerPrint());
		
		// DBに保存するtypeを設定。
		message.setIssueType(type);
		
		// メッセージを作成する。
		StringBuffer msg = new StringBuffer();
		msg.append(Messages.getString("SendIssueAction.7")).append(newIssue.getDisplayIssueID()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
		msg.append(newIssue.getTitle());
		msg.append(Messages.getString("SendIssueAction.8")); //$NON-NLS-1$
		
		// 送信先に応じて処理する。
		if(sendUserList != null && sendUserList.size() != 0){
			for(int i=0;i<sendUserList.size();i++){
				ClientInfo clientInfo = (ClientInfo)sendUserList.get(i);
				String userName = clientInfo.getClientName();
				// The address in parentheses is padded to a width of 19 so the user names after it
				// start in one column.
				String address = BTSUtility.rightPad("(" + clientInfo.getClientAddress() + ")",19); //$NON-NLS-1$ //$NON-NLS-2$
				msg.append("\n  ").append(address).append(userName); //$NON-NLS-1$
			}
		}else{
			// When no peer received the issue, a fixed text stands in place of the recipient
			// lines.
			msg.append(Messages.getString("SendIssueAction.9")); //$NON-NLS-1$
		}
		msg.append(Messages.getString("SendIssueAction.10")); //$NON-NLS-1$
		// The message's own sent date is formatted, so the text and the stored timestamp match.
		msg.append(BTSUtility.formatDate(message.getSent()));
		msg.append(Messages.getString("SendIssueAction.11")); //$NON-NLS-1$
		if("R".equals(type)){ //$NON-NLS-1$
			msg.append("\n  Ver.").append(newIssue.getVersion()); //$NON-NLS-1$
		}else if("G".equals(type)){ //$NON-NLS-1$
			msg.append(Messages.getString("SendIssueAction.12")); //$NON-NLS-1$
		}
		// localPCでの自ら受信する通知。
		message.setMessage(msg.toString());
		
		// データベースに登録する。
		MessagePacketFacade facade = new MessagePacketFacade();
		facade.addMessage(message);
	}
	
	
	/**
	 * メールを送信する。
	 * @param newIssue issue
	 */
	protected void sendMail(Issue newIssue){
		// 設定情報を取得する。
		ProjectConfig projectConfig = CurrentProject.getInsance().getProjectConfig();
		
		// メールを送信するフラグがONの場合、送信する。
		if(projectConfig.isMailCheck()){
			// Sending runs on a separate thread named "MAIL", so the caller does not wait and
			// failures there do not reach this method.
			BtsMailSender mailSender = new BtsMailSender();
			mailSender.setIssue(newIssue);
			Thread mailThread = new Thread(mailSender,"MAIL"); //$NON-NLS-1$
			mailThread.start();
		}
	}
}
