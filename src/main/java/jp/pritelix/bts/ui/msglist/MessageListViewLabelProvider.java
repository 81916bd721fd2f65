/*
 * Supplies the text of the five message columns, no images, and a bold font for unread rows.
 * getColumnText follows the column order built in MessageListView; getFont returns null for read
 * messages so they use the table's default font.
 */
package jp.pritelix.bts.ui.msglist;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.MessageType;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * MessageListViewのLabelProviderです。未読のメッセージは太字で表示します。
 */
public class MessageListViewLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider {

	public String getColumnText(Object obj, int index) {
		MessagePacket message = (MessagePacket)obj;

		switch(index){
		case 0:
			// The type value is looked up in MessageType and its description is shown.
			return MessageType.getEnumByValue(message.getMessageType()).getDescription();
		case 1:
			return message.getFromUser();
		case 2:
			// Only the first line; the whole text is shown in the view's text pane.
			String text = message.getMessage() == null ? "" : message.getMessage(); //$NON-NLS-1$
			// Only '\n' ends the first line: "Hi\nthere" shows "Hi", and text without a newline is
			// shown whole.
			int end = text.indexOf('\n');
			return end == -1 ? text : text.substring(0, end);
		case 3:
			return message.getAttachFileName();
		case 4:
			return BTSUtility.formatDate(message.getSent());
		default:
			return ""; //$NON-NLS-1$
		}
	}

	public Image getColumnImage(Object obj, int index) {
		return null;
	}

	public Font getFont(Object element) {
		if(((MessagePacket)element).isOpened()) {
			return null;
		}
		// The bold variant comes from JFace's shared font registry, which owns the font, so this
		// provider creates nothing it must dispose.
		return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
	}
}
