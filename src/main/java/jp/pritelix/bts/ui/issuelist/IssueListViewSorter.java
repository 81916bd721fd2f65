/*
 * Orders issue rows by one table column, numbered as in the label provider, with an optional
 * reversal. compare passes the two issues to compareColumnValue, which picks the values for that
 * column and hands them to compareTo, which accepts nulls. The reversed flag then flips the sign,
 * so toggling it on the same sorter inverts the order.
 */
package jp.pritelix.bts.ui.issuelist;

import java.util.Date;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Issue List Viewのsorter
 * 
 */
public class IssueListViewSorter extends ViewerSorter{

	private boolean reversed = false;
	/**
	 * Fixed at construction; any number without a case compares as equal, which keeps the viewer's
	 * input order.
	 */
	private int columnNumber;
	
	public IssueListViewSorter(int columnNumber){
		this.columnNumber = columnNumber;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		int result = compareColumnValue((Issue)e1, (Issue)e2);
		
		if (reversed) {
			// Negating flips the order, for example -1 becomes 1.
			result = -result;
	    }
		
		return result;
	}

	/**
	 * カラムの値で2つのIssueを比較する
	 * @param e1    issue1
	 * @param e2    issue2
	 * @return int 比較結果
	 */
	int compareColumnValue(Issue e1, Issue e2){
		
		switch(columnNumber){
		case 0:
			// Compares the deadline judgements from BTSUtility as numbers, not the dates
			// themselves.
			int pjStatus1 = BTSUtility.judgeLimit(e1);
			int pjStatus2 = BTSUtility.judgeLimit(e2);
			
			return compareTo(pjStatus1, pjStatus2);
		case 1:
			Integer issueId1 = Integer.valueOf(e1.getIssueID());
			Integer issueId2 = Integer.valueOf(e2.getIssueID());
			// Compares the numbers, so 9 sorts before 10; an issue without a number (0) comes first.
			return compareTo(issueId1, issueId2);
	    case 2:
	    	String title1 = e1.getTitle();
	    	String title2 = e2.getTitle();
	    	return compareTo(title1, title2);
	    case 3:
	    	String category1 = e1.getCategory();
	    	String category2 = e2.getCategory();
	    	return compareTo(category1, category2);
	    case 4:
	    	String priority1 = e1.getPriority();
	    	String priority2 = e2.getPriority();
	    	return compareTo(priority1, priority2);
	    case 5:
	    	// Sorts by the stored status value, not by the description shown in the column.
	    	String status1 = e1.getStatus();
	    	String status2 = e2.getStatus();
	    	return compareTo(status1, status2);
	    case 6:
	    	String assigned1 = e1.getAssigned();
	    	String assigned2 = e2.getAssigned();
	    	return compareTo(assigned1, assigned2);
	    case 7:
	    	Date createDate1 = e1.getCreateDate();
	    	Date createDate2 = e2.getCreateDate();
	    	// Date is Comparable, so the oldest issues come first.
	    	return compareTo(createDate1, createDate2);
		default:
	    }
	    return 0;
	}
	
	/**
	 * 比較
	 * 
	 * @param obj1
	 * @param obj2
	 * @return int
	 */
	private int compareTo(Object obj1, Object obj2){
		
    	// Two nulls are equal, and null sorts before any value, for example (null, x) gives -1.
    	if(obj1 == null && obj2 == null){
    		return 0;
    	}
    	else if((obj1 != null) && (obj2 == null)){
    		return 1;
    	}
    	else if((obj1 == null) && (obj2 != null)){
    		return -1;
    	}
    	else{
    		// Both values must be Comparable with each other; every case passes two values from
    		// the same getter.
    		return ((Comparable)obj1).compareTo(obj2);
    	}
	}

	public boolean isReversed() {
		return reversed;
	}
    
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
	
}
