package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

/**
 * プロジェクトを表すノードです。
 * <p>
 * テキストはプロジェクト名、キーはSSIDです。オープン中のプロジェクトだけが
 * リリース、下書き、コンフリクト、ゴミ箱、メンバーリストのフォルダを子に持ちます。
 */
public class ProjectNode extends BtsTreeNode {

	/** オープン中のプロジェクトのアイコンです。 */
	private static final Image IMAGE_OPEN = BtsPlugin.getInstance().getImage("project.gif"); //$NON-NLS-1$

	/** クローズ中のプロジェクトのアイコンです。 */
	private static final Image IMAGE_CLOSE = BtsPlugin.getInstance().getImage("project_close.gif"); //$NON-NLS-1$

	/** プロジェクトSSID */
	private String ssid;

	/** オープン状態 */
	private boolean open = false;

	/**
	 * 新しく生成された <code>ProjectNode</code>のインスタンスを初期化します。
	 * 
	 * @param parent 親ノード
	 * @param projectName プロジェクト名
	 * @param ssid プロジェクトSSID
	 */
	public ProjectNode(BtsTreeNode parent, String projectName, String ssid) {
		// A project node starts closed; open() is called for the current project.
		super(parent, projectName, IMAGE_CLOSE);
		this.ssid = ssid;
	}

	/**
	 * SSIDを返します。
	 * 
	 * @return SSID
	 */
	public String getSsid() {
		return ssid;
	}

	/**
	 * The key is the SSID, so renaming a project does not change how getChild finds it.
	 */
	public String getNodeKey() {
		return ssid;
	}

	/**
	 * Two project nodes are the same node when their SSIDs match, so projects that share a name
	 * stay apart.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ProjectNode) {
			// The SSID must not be null, or this throws NullPointerException; names play no part,
			// so two projects with one name stay distinct.
			return ssid.equals(((ProjectNode) obj).getSsid());
		}
		return false;
	}

	/**
	 * プロジェクトをオープン状態にします。子ノードは TreeBuilder が追加します。
	 */
	public void open() {
		open = true;
		// Only the flag and icon change; an opened node has no folder children until they are
		// added.
		image = IMAGE_OPEN;
	}

	/**
	 * プロジェクトをクローズ状態にし、子ノードを取り除きます。
	 */
	public void close() {
		open = false;
		image = IMAGE_CLOSE;
		// Clearing the children makes every folder lookup below return null until the project is
		// opened and filled again.
		children.clear();
	}

	/**
	 * オープン状態を返します。
	 * 
	 * @return オープン中の場合 true
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * リリースノードを返します。
	 * 
	 * @return リリースノード、ない場合 null
	 */
	public ReleaseNode getReleaseNode() {
		return (ReleaseNode) getChildOf(ReleaseNode.class);
	}

	/**
	 * 下書きノードを返します。
	 * 
	 * @return 下書きノード、ない場合 null
	 */
	public DraftNode getDraftNode() {
		return (DraftNode) getChildOf(DraftNode.class);
	}

	/**
	 * コンフリクトノードを返します。
	 * 
	 * @return コンフリクトノード、ない場合 null
	 */
	public ConflictNode getConflictNode() {
		return (ConflictNode) getChildOf(ConflictNode.class);
	}

	/**
	 * ゴミ箱ノードを返します。
	 * 
	 * @return ゴミ箱ノード、ない場合 null
	 */
	public GarbageBoxNode getGarbageBoxNode() {
		return (GarbageBoxNode) getChildOf(GarbageBoxNode.class);
	}

	/**
	 * メンバーリストノードを返します。
	 * 
	 * @return メンバーリストノード、ない場合(クローズ中) null
	 */
	public MemberListNode getMemberListNode() {
		return (MemberListNode) getChildOf(MemberListNode.class);
	}

	/**
	 * Returns the first child of the given class, or null when there is none.
	 */
	private BtsTreeNode getChildOf(Class type) {
		// Children are scanned in list order, so the first match wins; an instance of a subclass
		// also matches.
		for (int idx = 0; idx < children.size(); idx++) {
			Object child = children.get(idx);
			if (type.isInstance(child)) {
				return (BtsTreeNode) child;
			}
		}
		return null;
	}
}
