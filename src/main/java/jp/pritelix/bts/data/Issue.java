package jp.pritelix.bts.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Issueの値保持のためのBeanです
 *
 */
public class Issue implements Serializable {

    /**
     * ID#表示の場合の#区切り
     */
    private static final String ISSUID_SEPARATOR = "#"; //$NON-NLS-1$

    private static final long serialVersionUID = -3116949077223546596L;

    /**
     * 期日まで余裕がある場合
     */
    public static final int DEADLINE_SAFE    = 0;

    /**
     * 期日が近い場合
     */
    public static final int DEADLINE_WARNING = 1;

    /**
     * 期日を過ぎた場合
     */
    public static final int DEADLINE_OVER    = 2;

    /**
     * Issue ID
     */
    private int issueID       = 0;
    /**
     * fingerPrint
     */
    private String fingerPrint = null;

    /**
     * category
     */
    private String category = null;

    /**
     * title
     */
    private String title = null;

    /**
     * description
     */
    private String description = null;

    /**
     * priority
     */
    private String priority = null;

    /**
     * deadline
     */
    private Date deadline = null;

    /**
     * status
     */
    private String status = null;

    /**
     * assignee
     */
    private String assigned = null;

    /**
     * secretBug
     */
    private Boolean secretBug = null;

    /**
     * suspend
     */
    private Boolean suspend = null;

    /**
     * createUser
     */
    private String createUser = null;

    /**
     * createDate
     */
    private Date createDate    = null;
    /**
     * updateDate
     */
    private Date updateDate    = null;

    /**
     * version
     */
    private Integer version      = new Integer(0);

    /**
     * attachmentList
     */
    private ArrayList attachmentList = new ArrayList();

    /**
     * issueHistory
     */
    private IssueHistory[ ] issueHistory = null;

    /**
     * commentHistory
     */
    private CommentHistory[ ] commentHistory = null;

    /**
     * 投票結果を格納
     */
    private Vote[] votes = null;

    /**
     * 　最後の更新から現在までのIssueの更新回数を保持
     */
    private int updateCnt = 0;

    /**
     *  種別(IssueTypeの値)
     */
    private String type         = null;

    /**
     * コンストラクタ
     */
    public Issue() {
        super();
    }

    /**
     * @return Returns the issueID.
     */
    public int getIssueID() {
        return issueID;
    }

    /**
     * IDの表示種別を考慮した
     * 表示用IDを取得します.
     * @return 表示用ID
     */
    public String getDisplayIssueID() {
        // An ID of 0 means the issue has no number yet, and it is shown as an empty string.
        int iid = getIssueID();
        if(iid == 0) {
            return ""; //$NON-NLS-1$
        } else {
            // String.valueOf turns a null category into the text "null". For example, category BUG
            // and ID 12 give BUG#12.
            StringBuffer buf = new StringBuffer(String.valueOf(this.category));
            buf.append(ISSUID_SEPARATOR);
            buf.append(iid);
            return buf.toString();
        }
    }

    /**
     * @param issueID The issueID to set.
     */
    public void setIssueID(int issueID) {
        this.issueID = issueID;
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
        // The fingerprint can be set once only. A second non-null assignment throws, even with the
        // same value.
        if(this.fingerPrint != null) {
            throw new RuntimeException(Messages.getString("Issue.0"));
        }
        this.fingerPrint = fingerPrint;
    }
    /**
     * @return Returns the category.
     */
    public String getCategory() {
        return category;
    }
    /**
     * @param category The category to set.
     */
    public void setCategory(String category) {
        this.category = category;
    }
    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return title;
    }
    /**
     * @param title The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * @return Returns the priority.
     */
    public String getPriority() {
        return priority;
    }
    /**
     * @param priority The priority to set.
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * 日付(Date)を指定してdeadlineを設定します
     * @param deadline The deadline to set.
     */
    public void setDeadline(Date deadline) {
        // A null argument is ignored and the previous deadline is kept. A non-null date is copied,
        // so later changes to the caller's Date do not reach this issue.
        if(deadline != null) {
            this.deadline = new Date(deadline.getTime());
        }
    }

    /**
     * 日付(Timestamp)を指定してdeadlineを設定します
     * @param timestamp The deadline to set.
     */
    public void setDeadline(long timestamp) {
        this.deadline = new Date(timestamp);
    }

    /**
     * @return Returns the deadline.
     */
    public Date getDeadline() {
        // Returns the internal Date itself, not a copy.
        return deadline;
    }

    /**
     * @return Returns the deadline.
     */
    public long getDeadlineTimestamp() {
        // Throws NullPointerException if no deadline has been set.
        return deadline.getTime();
    }

    /**
     * @return Returns the status.
     */
    public String getStatus() {
        return status;
    }
    /**
     * @param status The status to set.
     */
    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * @return Returns the assigned.
     */
    public String getAssigned() {
        return assigned;
    }
    /**
     * @param assigned The assigned to set.
     */
    public void setAssigned(String assigned) {
        this.assigned = assigned;
    }

    /**
     * @return Returns the secretBug.
     */
    public Boolean isSecretBug() {
        // Returns null until one of the setters is called, so callers must check for null before
        // unboxing.
        return secretBug;
    }

    /**
     * @return Returns the secretBug.
     */
    public Boolean getSecretBug() {
        return secretBug;
    }

    /**
     * @param secretBug The secretBug to set.
     */
    public void setSecretBug(Boolean secretBug) {
        this.secretBug = secretBug;
    }

    /**
     * @param secretBug The secretBug to set.
     */
    public void setSecretBug(boolean secretBug) {
        // Boxing the primitive means the Boolean getters return non-null after this overload is
        // used.
        this.secretBug = new Boolean(secretBug);
    }

    /**
     * @return Returns the suspend.
     */
    public Boolean isSuspend() {
        return suspend;
    }

    /**
     * @return Returns the suspend.
     */
    public Boolean getSuspend() {
        return suspend;
    }

    /**
     * @param suspend The suspend to set.
     */
    public void setSuspend(Boolean suspend) {
        this.suspend = suspend;
    }

    /**
     * @param suspend The suspend to set.
     */
    public void setSuspend(boolean suspend) {
        this.suspend = new Boolean(suspend);
    }
    /**
     * @return Returns the createUser.
     */
    public String getCreateUser() {
        return createUser;
    }
    /**
     * @param createUser The createUser to set.
     */
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * 日付(Date)を指定してcreateDateを設定します
     * @param createDate The createDate to set.
     */
    public void setCreateDate(Date createDate) {
        // As with the deadline, null is ignored and a non-null date is copied.
        if(createDate != null) {
            this.createDate = new Date(createDate.getTime());
        }
    }


    /**
     * 日付(Timestamp)を指定してcreateDateを設定します
     * @param timestamp The createDate to set.
     */
    public void setCreateDate(long timestamp) {
        this.createDate = new Date(timestamp);
    }
    /**
     * @return Returns the createDate.
     */
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * @return Returns the createDate.
     */
    public long getCreateDateTimestamp() {
        // Throws NullPointerException if createDate was never set.
        return createDate.getTime();
    }
    /**
     * 日付(Date)を指定してupdateDateを設定します
     * @param updateDate The updateDate to set.
     */
    public void setUpdateDate(Date updateDate) {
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
     * @return Returns the updateDate.
     */
    public long getUpdateDateTimestamp() {
        // Throws NullPointerException if updateDate was never set.
        return updateDate.getTime();
    }

    /**
     * @return Returns the version.
     */
    public Integer getVersion() {
        return version;
    }
    /**
     * @param version The version to set.
     */
    public void setVersion(Integer version) {
        this.version = version;
    }


    /**
     * @param version The version to set.
     */
    public void setVersion(int version) {
        this.version = new Integer(version);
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
     * このチケットのキーを取得する
     * @return
     */
    public String getKey(){

    	// The key is the fingerprint followed by the type, with no separator, and a null value
    	// appears as "null". For example, fingerprint abc and type R give abcR, so the same
    	// fingerprint under different types gives different keys.
    	return  new StringBuffer().append(fingerPrint)
        .append(type)
        .toString();
    }


    /**
     * @return the attachmentList
     */
    public ArrayList getAttachmentList() {
        // Returns the live list, so changes made through it alter this issue.
        return attachmentList;
    }

    /**
     * @return the attachmentList Array
     */
    public Attachment[] getAttachments() {
        // A null or empty list yields null rather than an empty array.
        if (attachmentList != null && attachmentList.size() != 0) {
            return (Attachment[ ])(attachmentList.toArray(new Attachment[0]));
        } else {
            return null;
        }
    }

    /**
     * @param attachmentList the attachmentList to set
     */
    public void setAttachmentList(ArrayList attachmentList) {
        this.attachmentList = attachmentList;
    }

    /**
     * commentHistoryを取得します.
     * @return commentHistory
     */
    public CommentHistory[ ] getCommentHistories() {
        return commentHistory;
    }

    /**
     * commentHistoryを設定します.
     * 時系列の昇順でセットしてください.
     * @param commentHistory
     */
    public void setCommentHistories(CommentHistory[ ] commentHistory) {
        // The array is stored as given. Callers are expected to pass it in ascending time order.
        this.commentHistory = commentHistory;
    }

    /**
     * @return Returns the issueHistory.
     */
    public IssueHistory[ ] getIssueHistories() {
        return issueHistory;
    }
    /**
     * @param issueHistory The issueHistory to set.
     */
    public void setIssueHistories(IssueHistory[ ] issueHistory) {
        this.issueHistory = issueHistory;
    }

    /**
     * @return Returns the updateCnt.
     */
    public int getUpdateCnt() {
        return updateCnt;
    }
    /**
     * @param updateCnt The updateCnt to set.
     */
    public void setUpdateCnt(int updateCnt) {
        this.updateCnt = updateCnt;
    }

    /**
     * @return Returns the votes.
     */
    public Vote[] getVotes() {
        return votes;
    }

    /**
     * @param votes The votes to set.
     */
    public void setVotes(Vote[] votes) {
        this.votes = votes;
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
            //以下fingerPrintがない場合は意味がないのでfalse
            if (fingerPrint != null && !(("").equals(fingerPrint))) {
            } else {
                // Without a non-empty fingerprint, an issue is equal only to itself.
                return false;
            }
            if (obj instanceof Issue) {
                Issue that = (Issue) obj;
                // Both fingerprint and type must match, because the comparison goes through
                // getKey.
                return this.getKey().equals(that.getKey());
            } else {
                return false;
            }
        }
    }

    /**
     * equalsと同じキー(fingerPrintとtype)からハッシュ値を返します.
     * @return ハッシュ値
     */
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * 値の文字列表現を返します.
     * @return 値の文字列表現
     */
    public String toString() {
        // Lists the scalar fields only. Type, updateCnt, attachments, histories and votes are left
        // out.
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        buf.append("issueID=" + issueID);
        buf.append(", fingerPrint=" + fingerPrint);
        buf.append(", category=" + category);
        buf.append(", title=" + title);
        buf.append(", description=" + description);
        buf.append(", priority=" + priority);
        buf.append(", deadline=" + deadline);
        buf.append(", status=" + status);
        buf.append(", assigned=" + assigned);
        buf.append(", secretBug=" + secretBug);
        buf.append(", suspend=" + suspend);
        buf.append(", createUser=" + createUser);
        buf.append(", createDate=" + createDate);
        buf.append(", updateDate=" + updateDate);
        buf.append(", version=" + version);
        buf.append("}");
        return buf.toString();
    }

}
