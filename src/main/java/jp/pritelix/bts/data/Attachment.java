package jp.pritelix.bts.data;

import java.io.Serializable;

/**
 * Serializable holder for one attached file. Equality is decided by realPath alone.
 */
public class Attachment implements Serializable{

    private static final long serialVersionUID = 1949484121264986914L;

    /**
     * Starts as true, so a new attachment counts as registered until setRegisted(false) is called.
     */
    private boolean registed = true;

    private String fingerPrint = null;

    private String type         = null;

    private String displayName  = null;

    private String realPath     = null;

    /**
     * Holds the file contents. The array reference is stored and returned as given, so the caller
     * and this object share it.
     */
    private byte[] attachmentFile = null;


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
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param fileName the displayName to set
     */
    public void setDisplayName(String fileName) {
        this.displayName = fileName;
    }

    /**
     * @return the attachmentFile
     */
    public byte[] getAttachmentFile() {
        return attachmentFile;
    }

    /**
     * @param attachmentFile the attachmentFile to set
     */
    public void setAttachmentFile(byte[] attachmentFile) {
        this.attachmentFile = attachmentFile;
    }

    /**
     * @return the issueType
     */
    public String getType() {
        return type;
    }

    /**
     * @param issueType the issueType to set
     */
    public void setType(String issueType) {
        this.type = issueType;
    }



    /**
     * @return the realFilePath
     */
    public String getRealPath() {
        return realPath;
    }

    /**
     * @param realFilePath the realFilePath to set
     */
    public void setRealPath(String realFilePath) {
        this.realPath = realFilePath;
    }

    /**
     * @return registed
     */
    public boolean isRegisted() {
        return registed;
    }

    /**
     * @param registed to set
     */
    public void setRegisted(boolean registed) {
        this.registed = registed;
    }

    /**
     * オブジェクトの等価性を判定します.
     * キーフィールドの値で等価性を判定します.
     * @param  obj an object
     * @return 判定結果 : true--同じ, false--異なる
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            if (obj instanceof Attachment) {
                Attachment that = (Attachment) obj;
                // Only realPath is compared. Two attachments with the same path are equal even if
                // their fingerprint, type, name or contents differ.
                String thisKey = this.realPath;
                String thatKey = that.getRealPath();
                return thisKey != null && thisKey.equals(thatKey);
            } else {
                return false;
            }
        }
    }

    /**
     * equalsと同じキー(realPath)からハッシュ値を返します.
     * @return ハッシュ値
     */
    public int hashCode() {
        return realPath == null ? 0 : realPath.hashCode();
    }

}
