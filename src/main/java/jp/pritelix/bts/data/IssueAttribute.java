/*
 * Defines a fixed set of eleven issue-attribute constants, each built from one message text that
 * serves as both its value and its description. The constants are created during class
 * initialization, and getEnums lists them in a fixed order. Both lookup methods scan that list and
 * return the first constant whose value or description equals the given string. They throw
 * IllegalArgumentException for null or when nothing matches. Because value and description are the
 * same text for every constant, both lookups return the same constant for a given string.
 */
package jp.pritelix.bts.data;

/**
 *Issue属性を表す定数クラスです.
 *
 */
public final class IssueAttribute {

    /**
     * These strings must stay declared above the constant objects. Static fields initialize in
     * text order, so a constant created before them would capture null for both fields.
     */
    public static final String CATEGORY_VALUE    = Messages.getString("IssueAttribute.0"); //$NON-NLS-1$

    public static final String TITLE_VALUE       = Messages.getString("IssueAttribute.1"); //$NON-NLS-1$

    public static final String DESCRIPTION_VALUE = Messages.getString("IssueAttribute.2"); //$NON-NLS-1$

    public static final String PRIORITY_VALUE    = Messages.getString("IssueAttribute.3"); //$NON-NLS-1$

    public static final String STATUS_VALUE      = Messages.getString("IssueAttribute.4"); //$NON-NLS-1$

    public static final String ASSIGNED_VALUE    = Messages.getString("IssueAttribute.5"); //$NON-NLS-1$

    public static final String DEADLINE_VALUE    = Messages.getString("IssueAttribute.6"); //$NON-NLS-1$

    public static final String SECRETBUG_VALUE   = Messages.getString("IssueAttribute.7"); //$NON-NLS-1$

    public static final String SUSPEND_VALUE     = Messages.getString("IssueAttribute.8"); //$NON-NLS-1$

    public static final String ATTACHMENT_VALUE  = Messages.getString("IssueAttribute.9"); //$NON-NLS-1$

    public static final String COMMENT_VALUE     = Messages.getString("IssueAttribute.10"); //$NON-NLS-1$

    public static final IssueAttribute CATEGORY    = new IssueAttribute(CATEGORY_VALUE, CATEGORY_VALUE);

    public static final IssueAttribute TITLE       = new IssueAttribute(TITLE_VALUE, TITLE_VALUE);

    public static final IssueAttribute DESCRIPTION = new IssueAttribute(DESCRIPTION_VALUE, DESCRIPTION_VALUE);

    public static final IssueAttribute PRIORITY    = new IssueAttribute(PRIORITY_VALUE, PRIORITY_VALUE);

    public static final IssueAttribute STATUS      = new IssueAttribute(STATUS_VALUE, STATUS_VALUE);

    public static final IssueAttribute ASSIGNED    = new IssueAttribute(ASSIGNED_VALUE, ASSIGNED_VALUE);

    public static final IssueAttribute DEADLINE    = new IssueAttribute(DEADLINE_VALUE, DEADLINE_VALUE);

    public static final IssueAttribute SECRETBUG   = new IssueAttribute(SECRETBUG_VALUE, SECRETBUG_VALUE);

    public static final IssueAttribute SUSPEND     = new IssueAttribute(SUSPEND_VALUE, SUSPEND_VALUE);

    public static final IssueAttribute ATTACHMENT  = new IssueAttribute(ATTACHMENT_VALUE, ATTACHMENT_VALUE);

    public static final IssueAttribute COMMENT     = new IssueAttribute(COMMENT_VALUE, COMMENT_VALUE);

    /**
     * Compared by getEnumByValue; for every constant it holds the same text as description, since
     * each constructor call passes one string twice.
     */
    private String value;

    private String description;

    /**
     * コンストラクタ
     */
    private IssueAttribute( String value, String description) {
        super();
        this.value       = value;
        this.description = description;
    }

    /**
     * 定数リストを返します.
     * @return 定数リスト
     */
    public static IssueAttribute[] getEnums() {
        // Builds a new array on each call, so a caller can change it without touching the
        // constants. If two message texts are equal, this order decides which constant the lookups
        // return.
        return new IssueAttribute[] {CATEGORY, TITLE, DESCRIPTION, PRIORITY, STATUS, ASSIGNED, DEADLINE, SECRETBUG,
                                     SUSPEND, ATTACHMENT, COMMENT};
    }

    /**
     * 値からオブジェクト(定数)を取得します.
     * @return 引数に対応するオブジェクト(定数)
     */
    public static IssueAttribute getEnumByValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid IssueAttribute-value : null"); //$NON-NLS-1$
        }
        IssueAttribute[] issueAttribute = getEnums();
        // Linear scan that returns the first match; for example, passing TITLE_VALUE skips
        // CATEGORY at index 0 and returns TITLE at index 1.
        for (int idx = 0; idx < issueAttribute.length; idx++) {
            if (value.equals(issueAttribute[idx].getValue())) {
                return issueAttribute[idx];
            }
        }
        throw new IllegalArgumentException("Invalid IssueAttribute-value : " + value); //$NON-NLS-1$
    }

    /**
     * 表示値からオブジェクト(定数)を取得します.
     * @return 引数に対応するオブジェクト(定数)
     */
    public static IssueAttribute getEnumByDescription(String description) {
        // Checked first so a null description raises IllegalArgumentException rather than a
        // NullPointerException from the equals call below.
        if (description == null) {
            throw new IllegalArgumentException("Invalid IssueAttribute-value : null"); //$NON-NLS-1$
        }
        IssueAttribute[] issueAttribute = getEnums();
        for (int idx = 0; idx < issueAttribute.length; idx++) {
            if (description.equals(issueAttribute[idx].getDescription())) {
                return issueAttribute[idx];
            }
        }
        throw new IllegalArgumentException("Invalid IssueAttribute-value : " + description); //$NON-NLS-1$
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
