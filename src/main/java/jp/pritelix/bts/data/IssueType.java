/*
 * Defines four issue type constants, each pairing a one-letter code with a label from the message
 * bundle. Lookups by code or by label throw IllegalArgumentException on null or when nothing
 * matches. getEnums returns a new array on each call, in the order RELEASE, CONFLICT, DRAFT,
 * GARBAGE.
 */
package jp.pritelix.bts.data;

/**
 * 一つのIssueのタイプを表す定数クラスです
 *
 *
 */
public final class IssueType {

    /**
     * Issue.getKey appends the type string after the fingerprint, so these codes are part of an
     * issue's equality and hash. For example, fingerprint "ab" with RELEASE gives the key "abR".
     */
    public static final String RELEASE_VALUE  = "R"; //$NON-NLS-1$

    public static final String CONFLICT_VALUE = "C"; //$NON-NLS-1$

    public static final String DRAFT_VALUE    = "D"; //$NON-NLS-1$

    public static final String GARBAGE_VALUE  = "G"; //$NON-NLS-1$

    public static final IssueType RELEASE  = new IssueType(RELEASE_VALUE, Messages.getString("IssueType.0")); //$NON-NLS-1$

    public static final IssueType CONFLICT = new IssueType(CONFLICT_VALUE, Messages.getString("IssueType.1")); //$NON-NLS-1$

    public static final IssueType DRAFT    = new IssueType(DRAFT_VALUE, Messages.getString("IssueType.2")); //$NON-NLS-1$

    public static final IssueType GARBAGE   = new IssueType(GARBAGE_VALUE, Messages.getString("IssueType.3")); //$NON-NLS-1$

    private String value;

    private String description;

    /**
     * コンストラクタ
     */
    private IssueType( String value, String description) {
        super();
        this.value       = value;
        this.description = description;
    }

    /**
     * 定数リストを返します.
     * @return 定数リスト
     */
    public static IssueType[] getEnums() {
        return new IssueType[] {RELEASE, CONFLICT, DRAFT, GARBAGE};
    }

    /**
     * 値からオブジェクト(定数)を取得します.
     * @return 引数に対応するオブジェクト(定数)
     */
    public static IssueType getEnumByValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid IssueType-value : null"); //$NON-NLS-1$
        }
        IssueType[] issueType = getEnums();
        for (int idx = 0; idx < issueType.length; idx++) {
            // The comparison is case-sensitive: "r" does not match RELEASE and ends in the
            // exception below.
            if (value.equals(issueType[idx].getValue())) {
                return issueType[idx];
            }
        }
        throw new IllegalArgumentException("Invalid IssueType-value : " + value); //$NON-NLS-1$
    }
    /**
     * 表示値からオブジェクト(定数)を取得します.
     * @return 引数に対応するオブジェクト(定数)
     */
    public static IssueType getEnumByDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("Invalid IssueType-value : null"); //$NON-NLS-1$
        }
        IssueType[] issueType = getEnums();
        for (int idx = 0; idx < issueType.length; idx++) {
            // Labels come from the message bundle, so which strings are accepted here depends on
            // the loaded messages.
            if (description.equals(issueType[idx].getDescription())) {
                return issueType[idx];
            }
        }
        throw new IllegalArgumentException("Invalid IssueType-value : " + description); //$NON-NLS-1$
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
