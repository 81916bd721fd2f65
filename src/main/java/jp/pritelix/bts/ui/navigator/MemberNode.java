package jp.pritelix.bts.ui.navigator;

import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.graphics.Image;

/**
 * プロジェクトのメンバー(クライアント)を表すノードです。
 * <p>
 * テキストはメンバー名、キーはメンバーのアドレスです。
 */
public class MemberNode extends BtsTreeNode {

	/** このノードに使用するアイコンです。 */
	private static final Image IMAGE = BtsPlugin.getInstance().getImage("member.gif"); //$NON-NLS-1$

	/** メンバーのクライアント情報 */
	private ClientInfo clientInfo;

	/**
	 * 新しく生成された <code>MemberNode</code>のインスタンスを初期化します。
	 * 
	 * @param parent 親ノード(メンバーリストノード)
	 * @param clientInfo クライアント情報
	 */
	public MemberNode(BtsTreeNode parent, ClientInfo clientInfo) {
		// The node text is the client name, which the navigator's sorter compares. The key and
		// equality use the address instead.
		super(parent, clientInfo.getClientName(), IMAGE);
		this.clientInfo = clientInfo;
	}

	/**
	 * クライアント情報を返します。
	 * 
	 * @return クライアント情報
	 */
	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	/**
	 * The key is the client address, so a member who changes name is still found by getChild.
	 */
	public String getNodeKey() {
		return clientInfo.getClientAddress();
	}

	/**
	 * Two member nodes are the same member when their addresses match, so members with one name
	 * stay apart.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MemberNode) {
			// Only another MemberNode can be equal, even if a node of another class has the same
			// key.
			return getNodeKey().equals(((MemberNode) obj).getNodeKey());
		}
		return false;
	}
}
