/*
 * Sends one issue-change notification by mail: setIssue must be called first, and then run is
 * executed as a Runnable. run reads the SMTP host, sender, recipients and subject prefix from the
 * current project's config and stores that config in a field that createBody then reads. It writes
 * the issue with Java object serialization to a temporary file in the plugin state location and
 * mails a two-part MIME message: ISO-2022-JP text plus that file as an attachment. Any failure
 * along the way is caught and reported through an error dialog on the SWT UI thread.
 */
package jp.pritelix.bts.util;

import java.io.FileOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfig;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * メール配信を担うクラス
 */
public class BtsMailSender implements Runnable {

    /** 対象の課題 */
    private Issue issue;

    /** 設定情報 */
    private ProjectConfig projectConfig;

    /**
     *  非同期のためrunメソッドに実装します。
     */
    public void run () {

        try {

            // projectConfig must be assigned before createBody runs, because createBody reads the
            // project name from it.
            projectConfig = CurrentProject.getInsance().getProjectConfig();

            // 配信情報
            String smtp   = projectConfig.getSmtp (); // SMTPサーバ
            String from   = projectConfig.getSender(); // 送信者
            // InternetAddress.parse accepts a comma-separated list, so several recipients can be
            // given here.
            String to     = projectConfig.getRecipient(); // 宛先(カンマ区切りで複数指定可能)
            String subject = projectConfig.getPrefix(); // デフォルト題名

            String body = createBody();

            // テンポラリファイル名
            String currentDir = new StringBuffer ().append(BtsPlugin.getInstance().getStateLocation ()).append ("/").toString ();
            // The attachment on disk always uses this fixed file name and is overwritten on every
            // send.
            String attachmentFilePath = new StringBuffer (currentDir).append ("tmp.bts").toString ();

            // 現在の課題をシリアライズしてファイルシステムへ
            FileOutputStream fileOutputStream = new FileOutputStream (attachmentFilePath);
            try {

                // Writing the issue with ObjectOutputStream requires the Issue object graph to be
                // Serializable; otherwise writeObject throws and no mail is sent.
                ObjectOutput objectOutput = new ObjectOutputStream (fileOutputStream);
                objectOutput.writeObject (this.issue);
                objectOutput.flush ();
                objectOutput.close ();
            } finally {

                // The file stream is closed even when serialization fails, before the exception
                // reaches the outer catch.
                fileOutputStream.close ();
            }

            // テンポラリファイルの保存ファイル名
            String tmpFileName = new StringBuffer (BTSUtility.formatDate (this.issue.getUpdateDate(), "yyyy.MM.dd.HH.mm.ss")).append (".bts").toString ();

            // Only the SMTP host is configured; the session is created with no authenticator.
            Properties props = new Properties ();
            props.put ("mail.smtp.host", smtp);
            Session session = Session.getInstance (props, null);

            // The subject is the configured prefix, a localized message, the display issue ID, a
            // closing bracket and then the title.
            subject = new StringBuffer (subject)
                                .append (Messages.getString("BtsMailSender.15")) //$NON-NLS-1$
                                .append (this.issue.getDisplayIssueID ())
                                .append ("]")
                                .append (this.issue.getTitle ())
                                .toString ();

            MimeMessage mimeMessage = new MimeMessage (session);

            mimeMessage.addFrom (InternetAddress.parse (from));
            mimeMessage.setRecipients (Message.RecipientType.TO, InternetAddress.parse (to));
            // The subject and the body text are both encoded as ISO-2022-JP.
            mimeMessage.setSubject (subject, "iso-2022-jp");
            mimeMessage.setSentDate (new Date ());

            MimeMultipart content = new MimeMultipart ();
            MimeBodyPart text = new MimeBodyPart ();

            text.setText (body, "iso-2022-jp");
            content.addBodyPart (text);

            MimeBodyPart attachmentFile = new MimeBodyPart ();

            // FileDataSource reads the temporary file when the message is sent, so the file must
            // still exist when Transport.send runs.
            attachmentFile.setDataHandler (new DataHandler (new FileDataSource (attachmentFilePath)));
            // The recipient sees the attachment named after the issue's update time in
            // yyyy.MM.dd.HH.mm.ss.bts form, not under the fixed temporary name.
            attachmentFile.setFileName (tmpFileName);

            content.addBodyPart (attachmentFile);

            // 本文設定
            mimeMessage.setContent (content);

            // 送信
            Transport.send (mimeMessage);
        }
        catch (Exception e) {

            // syncExec runs the dialog on the SWT UI thread and blocks until the dialog has been
            // run, since SWT widgets may only be used from that thread.
            Display.getDefault().syncExec (new Runnable () {

                public void run () {

                    MessageDialog.openError (BtsPlugin.getInstance().getShell (),
                                             Messages.getString("BtsMailSender.0"), //$NON-NLS-1$
                                             Messages.getString("BtsMailSender.1")); //$NON-NLS-1$
                }
            });
        }
    }

    /**
     * 本文の作成を行います。
     * @return 本文文字列
     */
    public String createBody () throws Exception {

        // The body is a header with the project, the SSID, and the user and time of the first
        // history entry, followed by the issue fields and then each history entry recorded with
        // the same update date as the issue. An empty history array throws on index 0, and run
        // reports that through the error dialog.
        IssueHistory[] issueHistories = this.issue.getIssueHistories();

        StringBuffer body = new StringBuffer ();
        body.append (Messages.getString("BtsMailSender.2")); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.7")); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.16")); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.8")); //$NON-NLS-1$
        body.append ("==================================================\n"); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.3") + projectConfig.getProjectName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        body.append (Messages.getString("BtsMailSender.4") + CurrentProject.getInsance().getSSID () + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        body.append (Messages.getString("BtsMailSender.5") + issueHistories[0].getUpdateUser() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        body.append (Messages.getString("BtsMailSender.6") + BTSUtility.formatDate(issueHistories[0].getUpdateDate(), "yyyy/MM/dd HH:mm:ss") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        body.append ("==================================================\n\n"); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.9")); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.17") + this.issue.getVersion ()); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.18") + this.issue.getDisplayIssueID()); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.19") + this.issue.getTitle ()); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.20") + this.issue.getPriority ()); //$NON-NLS-1$
        // The status must be recognised by getEnumFromValue, and its description, not the raw
        // value, is printed.
        body.append (Messages.getString("BtsMailSender.21") + IssueStatus.getEnumFromValue (this.issue.getStatus ()).getDescription ()); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.22") + this.issue.getDescription ()); //$NON-NLS-1$
        body.append (Messages.getString("BtsMailSender.23")); //$NON-NLS-1$

        // 変更履歴
        for (int i = 0; i < issueHistories.length; i++) {

            if (this.issue.getUpdateDate().equals (issueHistories[i].getUpdateDate())) {

                String updateAttribute = issueHistories[i].getUpdateAttribute ();

                // These three attributes carry no before/after values, so only the attribute name
                // and a fixed message are written.
                if (IssueHistory.ISSUE_NON_UPDATE.equals (updateAttribute)
                 || IssueHistory.ISSUE_INITIAL_REGIST.equals(updateAttribute)
                 || IssueHistory.ISSUE_MOVE_GARBAGE.equals (updateAttribute)) {

                    body.append (updateAttribute + Messages.getString("BtsMailSender.10")); //$NON-NLS-1$
                }
                else {

                    String updateBefore = issueHistories[i].getUpdateBefore ();
                    // Missing before or after values are printed as empty text instead of the word
                    // null.
                    if (updateBefore == null) updateBefore = "";
                    String updateAfter = issueHistories[i].getUpdateAfter ();
                    if (updateAfter == null) updateAfter = "";

                    body.append (Messages.getString("BtsMailSender.11") + issueHistories[i].getUpdateAttribute() + Messages.getString("BtsMailSender.12")); //$NON-NLS-1$ //$NON-NLS-2$
                    body.append (Messages.getString("BtsMailSender.13")); //$NON-NLS-1$
                    body.append (updateBefore + "\n\n"); //$NON-NLS-1$
                    body.append (Messages.getString("BtsMailSender.14")); //$NON-NLS-1$
                    body.append (updateAfter + "\n\n"); //$NON-NLS-1$
                }

                // A dashed separator ends each listed entry.
                body.append ("--------------------------------------------------\n"); //$NON-NLS-1$
            }
        }

        return body.toString();
    }

    /**
     * 対象の課題を設定します。
     * @param issue 課題
     */
    public void setIssue (Issue issue) {

        // Must be called before run; the same issue supplies the body, the subject and the
        // attachment.
        this.issue = issue;
    }
}
