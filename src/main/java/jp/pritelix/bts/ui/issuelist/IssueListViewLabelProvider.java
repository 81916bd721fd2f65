/*
 * Supplies the text, icon and text color for each issue row in the list table. Column 0 shows only
 * a deadline icon, columns 1 to 7 show text, and closed issues are drawn in gray; the sorter uses
 * the same column numbers.
 */
package jp.pritelix.bts.ui.issuelist;

import java.text.SimpleDateFormat;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class IssueListViewLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {
	private final static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	
	private final static Image IMG_ERROR 	= BtsPlugin.getInstance().getImage("error1.gif");
	private final static Image IMG_WARNING 	= BtsPlugin.getInstance().getImage("warning1.gif");

	/**
	 * Created once when the class loads and shared by the rows of all closed issues.
	 */
	private final static Color COLOR_GRAY 		= new Color(Display.getCurrent(), 160, 160, 160);
	
	public String getColumnText(Object obj, int index) {
		Issue issue = (Issue)obj;
		
		switch(index){
		case 1:
			return issue.getDisplayIssueID();
		case 2:
			return issue.getTitle();
		case 3:
			return issue.getCategory();
		case 4:
			return issue.getPriority();
		case 5:
			// Shows the description that IssueStatus gives for the status instead of the stored
			// value.
			return IssueStatus.getEnumFromValue(issue.getStatus()).getDescription();
		case 6:
			return issue.getAssigned();
		case 7:
			// A missing create date shows as an empty cell instead of being formatted.
			if(issue.getCreateDate() == null){
				return "";
			}
			else{
				return FORMATTER.format(issue.getCreateDate());
			}
		// Column 0 has no text, only the icon from getColumnImage.
		default:
			return "";
		}
	}
	
	public Image getColumnImage(Object obj, int index) {
		Issue issue = (Issue)obj;
		
		switch(index){
		case 0:
			int judge = BTSUtility.judgeLimit(issue);
			
			// 2: 期限切れ、1: 警告
			if(judge == Issue.DEADLINE_OVER){
				return IMG_ERROR;
			}
			else if(judge == Issue.DEADLINE_WARNING){
				return IMG_WARNING;
			}
		}
		
		// No icon for issues within their limit, nor for any other column.
		return null;
	}
	
	/**
	 * null leaves the table's default background.
	 */
	public Color getBackground(Object element) {
		// Nothing
		return null;
	}
	
	public Color getForeground(Object element) {
		Issue issue = (Issue)element;
		
		// StatusがClosedの場合
		if(IssueStatus.CLOSED_VALUE.equals(issue.getStatus())){
			return COLOR_GRAY;
		}
		
		// null keeps the default text color for every status except closed.
		return null;
	}
}
