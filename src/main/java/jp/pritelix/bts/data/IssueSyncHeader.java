package jp.pritelix.bts.data;

import java.io.Serializable;
import java.util.Date;

/**
 * BTSサーバと同期をとる単位のオブジェクトです.<br>
 * このオブジェクトのレベルでバージョンとタイムスタンプが管理されます.<br>
 *
 *      fingerPrint   : オブジェクトの一意な識別子です.                         <br>
 *      updateDate    : タイムスタンプ　- オブジェクトが最後に更新された日付です.              <br>
 *      version       : オブジェクトのバージョンです.<br>
 *
 */
public class IssueSyncHeader implements Serializable {

    private static final long serialVersionUID = 6799087284867026426L;

    /**
     * fingerPrint
     */
    private String fingerPrint = null;

    /**
     * updateDate
     */
    private Date updateDate    = null;

    /**
     * version
     */
    private int version      = 0;

    /**
     * コンストラクタ
     */
    public IssueSyncHeader() {
        super();
    }
    /**
     * @return Returns the fingerPrint.
     */
    public String getFingerPrint() {
        return fingerPrint;
    }
    /**
     * @param fingerPrint The fingerPrint to set.
     */
    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    /**
     * 日付(Date)を指定してupdateDateを設定します
     * @param updateDate The updateDate to set.
     */
    public void setUpdateDate(Date updateDate) {
        // A null argument is ignored, and a non-null date is copied into a new Date.
        if(updateDate != null) {
            this.updateDate = new Date(updateDate.getTime());
        }
    }

    /**
     * 日付(Timestamp)を指定してupdateDateを設定します
     * @param timestamp The updateDate to set.
     */
    public void setUpdateDate(long timestamp) {
        this.updateDate = new Date(timestamp);
    }
    /**
     * @return Returns the updateDate.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * @return Returns the updateDate timestamp.
     */
    public long getUpdateDateTimestamp() {
        // Throws NullPointerException if updateDate was never set.
        return updateDate.getTime();
    }

    /**
     * @return Returns the version.
     */
    public int getVersion() {
        return version;
    }
    /**
     * @param version The version to set.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * オブジェクトの等価性を判定します.
     * キーフィールドの値で等価性を判定します.
     * fingerPrintが異なる時、又は自身のバージョンの方が新しい場合のみFalseを返します.
     * @param  obj an object
     * @return 判定結果 : true--同じ, false--異なる
     */
    public boolean equals(Object obj) {
        // Not symmetric. It returns true when the fingerprints match and this version is equal to
        // or older than the other. For example, this 3 and that 5 give true, while the reverse
        // gives false.
        if (obj instanceof IssueSyncHeader) {
            IssueSyncHeader that = (IssueSyncHeader) obj;

            // This object's fingerprint must be non-null, or the call throws.
            if (!this.fingerPrint.equals(that.getFingerPrint())) {
                return false;
            } else {
                if (this.version == that.getVersion()) {
                    return true;
                } else {
                    if (this.version > that.getVersion()) {
                        return false;
                    } else {
                        if (this.version < that.getVersion()) {
                            return true;
                        }
                    }
                }
            }
        }
        // Any non-IssueSyncHeader, including null, gives false.
        return false;
    }

    /**
     * fingerPrintからハッシュ値を返します.
     * versionが異なっても等しいと判定されるため、versionは使いません.
     * @return ハッシュ値
     */
    public int hashCode() {
        return fingerPrint == null ? 0 : fingerPrint.hashCode();
    }
}
