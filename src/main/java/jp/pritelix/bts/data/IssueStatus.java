/*
 * Defines five issue status constants, each pairing a fixed code string from "1" to "5" with a
 * label loaded from the message bundle. getEnums returns them in code order. getEnumFromValue maps
 * a code back to its constant, and getEnumByDescription maps a label back. Both throw
 * IllegalArgumentException on null or when nothing matches.
 */
package jp.pritelix.bts.data;

/**
 * 一つのIssueのステータスを表す定数クラスです
 *
 *
 */
public final class IssueStatus {

    /**
     * The codes are plain literals and do not change with the loaded messages, unlike the
     * descriptions.
     */
    public static final String OPENED_VALUE    = "1"; //$NON-NLS-1$

    public static final String ASSIGNED_VALUE  = "2"; //$NON-NLS-1$

    public static final String RESOLVED_VALUE  = "3"; //$NON-NLS-1$

    public static final String VERIFIED_VALUE  = "4"; //$NON-NLS-1$

    public static final String CLOSED_VALUE    = "5"; //$NON-NLS-1$

    public static final IssueStatus OPENED      = new IssueStatus(OPENED_VALUE, Messages.getString("IssueStatus.0")); //$NON-NLS-1$

    public static final IssueStatus ASSIGNED    = new IssueStatus(ASSIGNED_VALUE, Messages.getString("IssueStatus.1")); //$NON-NLS-1$

    public static final IssueStatus RESOLVED    = new IssueStatus(RESOLVED_VALUE, Messages.getString("IssueStatus.2")); //$NON-NLS-1$

    public static final IssueStatus VERIFIED    = new IssueStatus(VERIFIED_VALUE, Messages.getString("IssueStatus.3")); //$NON-NLS-1$

    public static final IssueStatus CLOSED      = new IssueStatus(CLOSED_VALUE, Messages.getString("IssueStatus.4")); //$NON-NLS-1$

    private String value;

    private String description;

    /**
     * コンストラクタ
     */
    private IssueStatus( String value, String description) {
        super();
        this.value       = value;
        this.description = description;
    }

    /**
     * 定数リストを返します.
     * @return 定数リスト
     */
    public static IssueStatus[] getEnums() {
        // Order follows the codes, so index i holds the status whose code is i+1; OPENED sits at
        // index 0 with code "1".
        return new IssueStatus[] {OPENED, ASSIGNED, RESOLVED, VERIFIED, CLOSED};
    }

    /**
     * 値からオブジェクト(定数)を取得します.
     * @return 引数に対応するオブジェクト(定数)
     */
    public static IssueStatus getEnumFromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid IssueStatus-value : null"); //$NON-NLS-1$
        }
        IssueStatus[] issueStatus = getEnums();
        // Uses exact string equality: "3" returns RESOLVED, while " 3" or "03" fall through to the
        // exception below.
        for (int idx = 0; idx < issueStatus.length; idx++) {
            if (value.equals(issueStatus[idx].getValue())) {
                return issueStatus[idx];
            }
        }
        throw new IllegalArgumentException("Invalid IssueStatus-value : " + value); //$NON-NLS-1$
    }
    /**
     * 表示値からオブジェクト(定数)を取得します.
     * @return 引数に対応するオブジェクト(定数)
     */
    public static IssueStatus getEnumByDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("Invalid IssueStatus-value : null"); //$NON-NLS-1$
        }
        IssueStatus[] issueStatus = getEnums();
        // Matches against the label text from the message bundle, so a label stored under other
        // message texts will not be found and throws.
        for (int idx = 0; idx < issueStatus.length; idx++) {
            if (description.equals(issueStatus[idx].getDescription())) {
                return issueStatus[idx];
            }
        }
        throw new IllegalArgumentException("Invalid IssueStatus-value : " + description); //$NON-NLS-1$
    }
    /**
     * @return Returns the displayDescription.
     */
    public String getDescription() {
        return description;
    }
    /**
     * @return Returns the value.
     */
    public String getValue() {
        return value;
    }
}
