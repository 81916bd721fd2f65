/*
 * Static helpers shared across the plugin: JavaBeans XML round-tripping of objects through
 * strings, files and streams, date formatting and strict parsing, From/To date-field checks that
 * show SWT error dialogs, local-address checks, byte-based right padding, deadline classification
 * against the current project's settings, per-SSID storage paths, file copying and reflective
 * lookup of command classes from the "command" resource bundle. The string, file and stream
 * overloads of serialize and deserialize all funnel into the stream versions, so the UTF-8 used by
 * the string forms matches what XMLEncoder writes. The private constructor keeps the class from
 * being instantiated from outside, and the bundle is loaded once when the class initializes.
 */
package jp.pritelix.bts.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfig;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * このプラグイン内で共通的に使用される機能を提供します。<br>
 * 基本的にはこのクラスはuniqueInstance型やstatic methodで構築されてしまっているので<br>
 * 直接インスタンスを作成したりしないように注意してください。
 */
public class BTSUtility implements Logging {

    /** ディレクトリ記述子 */
    private static final String SEPARATOR = System.getProperty("file.separator");
    /** プロパティファイル */
    private static ResourceBundle bundle = ResourceBundle.getBundle( "command" );

    /** 隠避コンストラクタ */
    private BTSUtility () {}

    /**
     * 指定のオブジェクトQを、JavaBeansのXMLエンコーダを使用してシリアライズします。
     * @param obj シリアライズしたいQ
     * @return シリアライズ結果
     */
    public static String serialize (Object obj) throws IOException {

        // The object is encoded into an in-memory buffer, and those bytes are decoded as UTF-8,
        // which is the encoding XMLEncoder writes by default, so deserialize(String) can rebuild
        // the object from the result.
        String result = null;
        ByteArrayOutputStream baos = null;

        try {

            baos = new ByteArrayOutputStream ();
            // The stream overload closes the encoder, which also closes baos; closing a
            // ByteArrayOutputStream has no effect, so toByteArray below still returns everything
            // written.
            serialize (baos, obj);

            baos.flush ();
            result = new String (baos.toByteArray (), "UTF-8");
        }
        finally {

            // ストリームのcloseとバッファクリア
            if (baos != null) {

                try {

                    baos.close ();
                }
                catch (IOException e) {

                    logger.fatal (e.getMessage (), e);
                }
            }
        }

        return result;
    }

    /**
     * 指定のオブジェクトQを、JavaBeansのXMLエンコーダを使用してシリアライズします。
     * @param file シリアライズしたオブジェクトの出力先
     * @param obj シリアライズしたいQ
     */
    public static void serialize (File file, Object obj) throws IOException {

        // If the file cannot be opened, FileOutputStream throws here, before the try block, so
        // there is no stream to close in that case.
        OutputStream os = new FileOutputStream (file);

        try {

            serialize (os, obj);
            os.flush ();
        }
        finally {

            // ストリームのcloseとバッファクリア
            if (os != null) {

                try {

                    // Close errors are logged and swallowed, so the method returns normally once
                    // the object has been written.
                    os.close ();
                }
                catch (IOException e) {

                    logger.fatal (e.getMessage (), e);
                }
            }
        }
    }

    /**
     * 指定のオブジェクトQを、JavaBeansのXMLエンコーダを使用してシリアライズします。
     * @param os 出力先のストリーム
     * @param obj シリアライズしたいQ
     */
    public static void serialize (OutputStream os, Object obj) {

        // XMLEncoder.close writes the closing XML and closes os as well, so the output is complete
        // only after this call and the caller's stream is no longer usable.
        XMLEncoder encoder = new XMLEncoder (os);
        encoder.writeObject (obj);
        encoder.close ();
    }

    /**
     * 指定のオブジェクトQを、JavaBeansのXMLデコーダを使用してデシリアライズします。
     * @param is デシリアライズしたいXMLのストリーム
     * @return デシリアライズ結果
     */
    public static Object deserialize (InputStream is) {

        Object result = null;

        // Only the first object in the XML is read, and XMLDecoder.close also closes is.
        XMLDecoder decoder = new XMLDecoder (is);
        result = decoder.readObject ();
        decoder.close ();

        return result;
    }

    /**
     * 指定のオブジェクトQを、JavaBeansのXMLデコーダを使用してデシリアライズします。
     * @param document デシリアライズしたいXML
     * @return デシリアライズ結果
     */
    public static Object deserialize (String document) throws IOException {

        InputStream is = null;
        Object result = null;

        // Encoding the text as UTF-8 matches the bytes produced by serialize(Object), so a string
        // from that method round-trips.
        try {

            is = new ByteArrayInputStream (document.getBytes ("UTF-8"));
            result = deserialize (is);
        }
        finally {

            // ストリームのcloseとバッファクリア
            if (is != null) {

                try {

                    is.close ();
                }
                catch (IOException e) {

                    logger.fatal (e.getMessage (), e);
                }
            }
        }

        return result;
    }

    /**
     * 指定のオブジェクトQを、JavaBeansのXMLデコーダを使用してデシリアライズします。
     * @param file デシリアライズしたいXMLファイル
     * @return デシリアライズ結果
     */
    public static Object deserialize (File file) throws IOException {

        InputStream is = null;
        Object result = null;

        // A missing file makes FileInputStream throw before is is assigned, so the finally block
        // skips the close and the FileNotFoundException reaches the caller.
        try {

            is = new FileInputStream (file);
            result = deserialize (is);
        }
        finally {

            // ストリームのcloseとバッファクリア
            if (is != null) {

                try {

                    is.close ();
                }
                catch (IOException e) {

                    logger.fatal (e.getMessage (), e);
                }
            }
        }

        return result;
    }

    /**
     * 日付フォーマットメソッド<br>
     * nullの場合はnullを返します。
     * @param date 対象日時
     * @param formatString 日付フォーマット(例:"yyyy/MM/dd HH:mm")
     * @return 日付フォーマット済み文字列
     */
    public static String formatDate (Timestamp date, String formatString) {

    	// A null input yields null instead of an exception; otherwise the epoch milliseconds go to
    	// the long overload.
    	if (date == null) return null;
        return formatDate (date.getTime (), formatString);
    }

    /**
     * 日付フォーマットメソッド<br>
     * nullの場合はnullを返します。
     * @param date 対象日時
     * @param formatString 日付フォーマット(例:"yyyy/MM/dd HH:mm")
     * @return 日付フォーマット済み文字列
     */
    public static String formatDate (Date date, String formatString) {

    	if (date == null) return null;
        return formatDate (date.getTime (), formatString);
    }

    /**
     * 日付フォーマットメソッド<br>
     * nullに対するチェックは行いません。
     * @param date 対象日時
     * @param formatString 日付フォーマット(例:"yyyy/MM/dd HH:mm")
     * @return 日付フォーマット済み文字列
     */
    public static String formatDate (long date, String formatString) {

        // A new SimpleDateFormat is built on each call because that class is not thread-safe, so
        // no formatter is shared between callers; the default time zone and locale apply.
        return new SimpleDateFormat (formatString).format (new Date (date));
    }

    /**
     * 日付フォーマットメソッド<br>
     * nullの場合はnullを返します。
     * @param date 対象日時
     * @return yyyy/MM/dd HH:mm形式文字列
     */
    public static String formatDate (Timestamp date) {

        return formatDate (date, "yyyy/MM/dd HH:mm");
    }

    /**
     * 日付フォーマットメソッド<br>
     * nullの場合はnullを返します。
     * @param date 対象日時
     * @return yyyy/MM/dd HH:mm形式文字列
     */
    public static String formatDate (Date date) {

        return formatDate (date, "yyyy/MM/dd HH:mm");
    }

    /**
     * 日付フォーマットメソッド<br>
     * nullに対するチェックは行いません。
     * @param date 対象日時
     * @return yyyy/MM/dd HH:mm形式文字列
     */
    public static String formatDate (long date) {

        // Wrapping the value in a Timestamp means the argument is never null, so this overload
        // always produces formatted text.
        return formatDate (new Timestamp (date), "yyyy/MM/dd HH:mm");
    }

    /**
     * 日付作成メソッド<br>
     * yyyy/MM/dd形式のみ使用可能
     * @param dateString 対象文字列(yyyy/MM/dd形式のみ)
     * @return Dateインスタンス
     */
    public static Date createDate (String dateString) {

        // Any other layout, such as a dash-separated date, fails the strict parse and yields null.
        return createDate (dateString, "yyyy/MM/dd");
    }

    /**
     * 日付作成メソッド<br>
     * 厳密解釈で形式が合わない場合はnullを返します。
     * @param dateString 対象文字列
     * @param format SimpleDateFormatが解釈できる形式であればOK
     * @return Dateインスタンス
     */
    public static Date createDate (String dateString, String format) {

        if (dateString == null) return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat (format);
        // With strict parsing, out-of-range fields are rejected: a February 30 input returns null
        // instead of rolling over into March.
        dateFormat.setLenient (false);

        try {

            return dateFormat.parse (dateString);

        } catch (Exception e) {

            // Every parse failure, including an empty string, is reported as null rather than
            // thrown.
            return null;
        }
    }

    /**
     * 日付テキスト入力エラーチェック
     * 日付テキストが両方とも空でない時はFrom/Toの前後関係をチェックし、
     * それ以外の時は日付形式をチェックします。
     * @param frmString
     * @param toString
     * @return
     */
    public static boolean dateTextError(String frmString, String toString) {
    	// If both fields are filled, both must parse and be in order. Otherwise at least one field
    	// must parse; an empty field gives null from createDate, so two empty fields are rejected.
    	// True means the input is accepted, and false means an error dialog was already shown.
    	if(!"".equals(frmString) && !"".equals(toString)) {
    		return BTSUtility.fromtoError(frmString, toString );
    	}else {
    		return BTSUtility.formatError(frmString, toString);
    	}
    }

    /**
     * From/Toの日付形式と前後関係のエラーチェック
     * ToがFromより前の場合、またはどちらかが日付として不正な場合はアラートを出してfalse
     * @param frmString
     * @param toString
     * @return
     */
    public static boolean fromtoError(String frmString, String toString) {
    	// If either date fails to parse, the BTSUtility.0/1 dialog is shown. Equal dates pass,
    	// because only a To date strictly before the From date is refused.
    	Date frm = BTSUtility.createDate(frmString);
    	Date to = BTSUtility.createDate(toString);
    	if(frm != null && to != null) {
    		if(BTSUtility.createDate(toString).before(BTSUtility.createDate(frmString)) ) {
    			MessageDialog.openError(null, Messages.getString("BTSUtility.2"), Messages.getString("BTSUtility.3")); //$NON-NLS-1$ //$NON-NLS-2$
    			return false;
    		}else {
    			return true;
    		}
    	}else {
    		MessageDialog.openError(null, Messages.getString("BTSUtility.0"), Messages.getString("BTSUtility.1")); //$NON-NLS-1$ //$NON-NLS-2$
    		return false;
    	}
    }

    /**
     * 日付テキストが両方とも日付として不正な場合はアラートを出してfalse
     * @param frmString
     * @param toString
     * @return
     */
    public static boolean formatError(String frmString, String toString) {
    	// The check passes when at least one of the two strings parses; the dialog appears only
    	// when both give null.
    	Date frm = BTSUtility.createDate(frmString);
    	Date to = BTSUtility.createDate(toString);
    	if(frm == null && to == null ) {
    		MessageDialog.openError(null, Messages.getString("BTSUtility.4"), Messages.getString("BTSUtility.5")); //$NON-NLS-1$ //$NON-NLS-2$
    		return false;
    	}
    	return true;
    }
    /**
     * 日付テキストが日付として不正な場合はアラートを出してfalse
     * @param dateStr
     * @return
     */
    public static boolean formatError(String dateStr) {
    	// In this single-field variant, null, empty or badly formatted text all fail the parse and
    	// show the dialog.
    	if(BTSUtility.createDate(dateStr) == null ) {
    		MessageDialog.openError(null, Messages.getString("BTSUtility.6"), Messages.getString("BTSUtility.7")); //$NON-NLS-1$ //$NON-NLS-2$
    		return false;
    	}
    	return true;
    }

    /**
     * 自身のアドレスを返す
     * @return ex) 192.168.0.1
     */
    public static String getMyAddress () {

        try {

            // Any lookup failure is logged and null is returned, so callers must handle a null
            // address.
            InetAddress inetAddress = InetAddress.getLocalHost ();
            return inetAddress.getHostAddress ();

        } catch (Exception e) {

            logger.fatal (e);
            return null;
        }
    }

    /**
     * パディング処理(半角用)
     */
    public static String rightPad (String text, int size) {

        return rightPad (text, size, ' ');
    }

    /**
     * パディング処理(半角用)
     */
    public static String rightPad (String text, int size, char padChar) {

        if (text == null) return null;
        // A size below 1, or text already wider than size, returns the text unchanged; nothing is
        // ever truncated.
        if (size < 1) return text;

        // Width is counted in bytes of the platform default charset, so a character that encodes
        // to several bytes uses several columns. With a single-byte encoding, "abc" padded to 5
        // gets two pad characters.
        int strSize = text.getBytes ().length;
        if (strSize > size) return text;

        int padding = size - strSize;

        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < padding; i++) {

            buf.append (padChar);
        }

        return new StringBuffer (text).append (buf.toString ()).toString ();
    }

    /**
     * ホストIDチェック
     * @return
     */
    public static boolean isLocalHost (ClientInfo clientInfo) {

        try {

            // Only the textual addresses are compared. A null clientInfo or a failed local-host
            // lookup falls into the catch and gives false.
            String remoteAddress = clientInfo.getClientAddress ();
            String localAddress = InetAddress.getLocalHost().getHostAddress ();
            return localAddress.equals (remoteAddress);

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * 対象期限に達しているかどうかの判断<br>
     * issueが持っているDeadlineを使用して、CurrentProjectからConfigを取得しチェック
     * @param issue 対象課題
     * @return 0 通常 / 1 対象期限に達してる / 2 期限過ぎてる
     */
    public static int judgeLimit (Issue issue) {

        // Delegates with the issue's deadline and status; a null issue throws NullPointerException
        // here.
        return judgeLimit (issue.getDeadline(), issue.getStatus());
    }

    /**
     * 対象期限に達しているかどうかの判断<br>
     * CurrentProjectから対象期限の日数を取得してチェック
     * @param deadLine 期限
     * @param status ステータス
     * @return 0 通常 / 1 対象期限に達してる / 2 期限過ぎてる
     */
    public static int judgeLimit (Date deadLine, String status) {

        // The result is Issue.DEADLINE_SAFE, DEADLINE_WARNING or DEADLINE_OVER. A closed status or
        // a null deadline always stays SAFE.
        int limitType = Issue.DEADLINE_SAFE;

        // クローズ済みは無条件に通常返す
        if (IssueStatus.CLOSED_VALUE.equals (status)) {

            return limitType;
        }

        // 期限チェック
        if (deadLine != null) {

            // The current project's config is read only when there is a deadline to check.
            ProjectConfig config = CurrentProject.getInsance().getProjectConfig();

            // 今日のcalendar取得
            Calendar calendarNow = Calendar.getInstance ();

            // 期限日
            Calendar calendarDead = Calendar.getInstance ();
            // Both calendars are reduced to year and day-of-year before the difference is taken,
            // so the time of day is ignored. A deadline at any time today gives 0 and one
            // yesterday gives -1, while LocalDate handles year boundaries and leap years.
            calendarDead.setTime (deadLine);

            // 日数差(うるう年を含む)
            int untilLimit = (int) ChronoUnit.DAYS.between (
                    LocalDate.ofYearDay (calendarNow.get (Calendar.YEAR), calendarNow.get (Calendar.DAY_OF_YEAR)),
                    LocalDate.ofYearDay (calendarDead.get (Calendar.YEAR), calendarDead.get (Calendar.DAY_OF_YEAR)));


            // An overdue deadline is marked OVER whatever the config's warning flag says.
            if (untilLimit < 0) {

                // 期限日を過ぎている
                limitType = Issue.DEADLINE_OVER;
            }
            else if (config.isUntilDeadLineCheck ()) {

                // 対象期限内チェックによる判断
                int limit = Integer.parseInt (config.getUntilDeadLine ());
                // With the window check on and an until-deadline setting of "3", deadlines 0 to 3
                // days ahead warn and those 4 or more days ahead stay safe. A non-numeric setting
                // makes parseInt throw out of this method.
                if (untilLimit <= limit) {

                    limitType = Issue.DEADLINE_WARNING;
                }

            }
        }

        return limitType;
    }

    /**
     * 保存ベースディレクトリの取得メソッド<br>
     * @return ベースディレクトリ
     */
    public static String getBaseDir (String ssid) {

        // The result is the plugin state location followed by the SSID and a trailing separator,
        // so callers can append a file name directly.
        String baseDir = BtsPlugin.getInstance().getStateLocation().toString ();
        return new StringBuffer(baseDir)
                                .append (SEPARATOR)
                                .append (ssid)
                                .append (SEPARATOR)
                                .toString ();
    }

    /**
     * ファイルをコピーします。
     * @param inFilepath コピー元
     * @param outFilepath コピー先
     */
    public static void copy (String inFilepath, String outFilepath) throws IOException {

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {

            fis = new FileInputStream (inFilepath);
            fos = new FileOutputStream (outFilepath);
            FileChannel inChannel = fis.getChannel ();
            FileChannel outChannel = fos.getChannel ();
            // The whole source is passed in one transferTo call starting at offset 0, and any
            // existing target file is overwritten.
            inChannel.transferTo (0, inChannel.size (),  outChannel);
        }
        finally {
            // Each stream is closed in its own try, so a failure while closing the input still
            // lets the output close; close errors are ignored.
            try {

                if (fis != null) fis.close ();
            }
            catch (IOException e) {

            }

            try {

                if (fos != null) fos.close ();
            }
            catch (IOException e) {

            }
        }
    }

    /**
     * プロパティリソースを読み込み、対象のコマンドのインスタンスを返します。
     * @param cmd 対象のコマンド
     * @return コマンドクラスのインスタンス
     */
    public static Object getCommand (String cmd) {

        try {

            // Keys have the form cmd.<name>. A missing key makes getString throw
            // MissingResourceException, which the catch turns into a logged error and a null
            // result.
            String clazzName = bundle.getString ("cmd." + cmd);
            if (logger.isDebugEnabled ()) {

                logger.debug ("loockup target command name=" + cmd + "/class name=" + clazzName);
            }
            if (clazzName == null) return null;

            Class clazz = Class.forName (clazzName);
            // The named class needs an accessible no-argument constructor; any reflection failure
            // also ends in null.
            return clazz.newInstance ();
        }
        catch (Exception e) {

            logger.error (e);
            return null;
        }
    }
}
