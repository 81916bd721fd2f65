package jp.pritelix.bts.util;

/**
 * 文字コードのインターフェースクラス
 */
public interface CHARSET {

    /** JIS自動判定。InputStreamReaderのみ {"Windows-31J":"EUC-JP"} 自動切り分け */
    public static String JIS_AUTO_DETECT = "JISAutoDetect";
    /** EUC-JP */
    public static String EUC_JP = "EUC-JP";
    /** Windows-31J */
    public static String WINDOWS31J = "Windows-31J";
    /** Windows-31J */
    public static String SHIFT_JIS = "Windows-31J";
    /** Windows-31J*/
    public static String MS932 = "Windows-31J";
    /** Windows-31J */
    public static String CP932C = "Windows-31J";
    /** ISO-8859-1 */
    public static String ISO_8859_1 = "ISO-8859-1";
    /** UTF-8 */
    public static String UTF_8 = "UTF-8";
}
