/*
 * Deletes the message set through setMessagePacket by passing it to
 * MessagePacketFacade.deleteByMessageID; unlike the issue and project deletes, run asks for no
 * confirmation.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.action.Action;

/**
 * Message削除アクションクラス
 * State Changed from : Closed
 * State Changed to : Closed
 */
public class DeleteMessageAction extends Action {

    /**
     * Message to delete; set it before run, which hands it to the facade as is.
     */
    private MessagePacket message;

    /**
     * コンストラクタ
     */
    public DeleteMessageAction() {
        super();
        setText(Messages.getString("DeleteMessageAction.0")); //$NON-NLS-1$
        setToolTipText(Messages.getString("DeleteMessageAction.1")); //$NON-NLS-1$
        setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("delete.gif")); //$NON-NLS-1$
    }

    /**
    * @see org.eclipse.jface.action.Action#run()
    */
    public void run() {
        // A new facade is built on each run, so no facade state carries over between calls.
        MessagePacketFacade facade = new MessagePacketFacade();
        facade.deleteByMessageID(message);
    }

    /**
     * 削除対象となるメッセージオブジェクトをセットします。
     * @param _message メッセージオブジェクト
     */
    public void setMessagePacket(MessagePacket _message) {
        message = _message;
    }

}
