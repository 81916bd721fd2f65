/*
 * Builds and swaps the JFace filters on the issue table of the list view. Two independent groups
 * share the one viewer. addIssueFilters rebuilds one group from the saved "IssueFilter" dialog
 * settings. The set methods manage the other group, filters marked TreeSelectionFilter that follow
 * the tree selection. Each group's reset removes only its own kind, so the other group survives.
 * Because the viewer shows a row only when every filter selects it, each added filter narrows the
 * table further, and every method that changes filters ends by reporting the new row count to the
 * view.
 */
package jp.pritelix.bts.ui.issuelist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Table;

/**
 * Issue List Viewにsetされるフィルタ群
 * 
 */
public class IssueListViewFilter {
	
	/**
	 * Looked up once when this object is created; a null section makes addIssueFilters return at
	 * once, so whatever filters are on the viewer stay.
	 */
	private IDialogSettings section = BtsPlugin.getInstance().getDialogSettings().getSection("IssueFilter");
	private IssueListView view;
	private TableViewer viewer;
	
	public IssueListViewFilter(IssueListView column_view){
		this.view = column_view;
		// The view must already have its viewer when this runs, as the viewer is read only here.
		this.viewer = view.getViewer();
	}
	
	/**
	 * 登録されたフィルターを設定する
	 *
	 */
	public void addIssueFilters(){
		if(section == null) return;
		
		// フィルターを一旦全部削除する
		ViewerFilter[] filters = viewer.getFilters();
		if(filters != null){
			for(int i=0; i < filters.length; i++){
				// Treeのサブアイテム選択時のフィルタは解除しない
				if(!(filters[i] instanceof TreeSelectionFilter)){
					// Tree-selection filters are kept so that refreshing from the settings does
					// not undo the current tree choice.
					viewer.removeFilter(filters[i]);
				}
			}
		}
		
		// Issue ID
		if (!"".equals(section.get("ISSUEID"))) {
			viewer.addFilter(new IssueIdFilter());
		}
		
		// FROM　または　TO
		if(!"".equals(section.get("FROM")) && !"".equals(section.get("TO"))){
			// With both bounds set, only issues created inside the range pass; with one bound set,
			// only that side is limited.
			viewer.addFilter(new DateFromFilter());
			viewer.addFilter(new DateToFilter());
		}
		else if(!"".equals(section.get("FROM")) && "".equals(section.get("TO"))){
			viewer.addFilter(new DateFromFilter());
		}
		else if("".equals(section.get("FROM")) && !"".equals(section.get("TO"))){
			viewer.addFilter(new DateToFilter());
		}
		
		// Title
		if(!"".equals(section.get("TITLE"))){
			viewer.addFilter(new TitleFilter());
		}
		
		// Description
		if(!"".equals(section.get("DESC"))){
			viewer.addFilter(new DescFilter());
		}

		if(!"".equals(section.get("ASSIGNED"))){
			// Each name gets its own filter that hides that assignee, and since all filters must
			// pass, a value of "A|B" hides issues assigned to A and also those assigned to B.
			String[] assignedNames = section.get("ASSIGNED").split("\\|");
			for(int i=0; i<assignedNames.length; i++){
				viewer.addFilter(new AssignedFilter(assignedNames[i]));
			}
		}

		if(!"".equals(section.get("PRIORITY"))){
			// As with assignees, each name between the bars hides issues of that priority.
			String[] priorityNames = section.get("PRIORITY").split("\\|");
			for(int i=0; i<priorityNames.length; i++){
				viewer.addFilter(new PriorityFilter(priorityNames[i]));
			}
		}

		// Status
		if(!section.getBoolean("STOPEN")){
			// A status box that is not checked hides that status; getBoolean reads a missing key
			// as false, so an unset box hides its status too.
			viewer.addFilter(new StatusFilter(IssueStatus.OPENED_VALUE));
		}
		if(!section.getBoolean("STASSIGNED")){
			viewer.addFilter(new StatusFilter(IssueStatus.ASSIGNED_VALUE));
		}
		if(!section.getBoolean("STRESOLVED")){
			viewer.addFilter(new StatusFilter(IssueStatus.RESOLVED_VALUE));
		}
		if(!section.getBoolean("STVERIFIED")){
			viewer.addFilter(new StatusFilter(IssueStatus.VERIFIED_VALUE));
		}
		if(!section.getBoolean("STCLOSED")){
			viewer.addFilter(new StatusFilter(IssueStatus.CLOSED_VALUE));
		}

		// Secret
		if(!section.getBoolean("SECRET")){
			// Secret, reserved and overdue issues stay hidden unless their own box is checked.
			viewer.addFilter(new SecretBugFilter());
		}

		// Reserve
		if(!section.getBoolean("RESERVE")){
			viewer.addFilter(new ReserveIssueFilter());
		}
		
		// 過ぎた期限
		if(!section.getBoolean("DEADLINE")){
			viewer.addFilter(new DeadLineFilter());
		}
		
		// 件数表示
		Table table = viewer.getTable();
		// Adding a filter refreshes the viewer, so this count is the number of rows left after all
		// filters.
		view.updateDescription(table.getItemCount());
	}
	
	/**
	 * Treeでのカテゴリー選択時に使用するフィルタを設定する
	 * @param category カテゴリ名
	 */
	public void setCategoryFilter(String category){
		// Treeでの選択操作によるフィルタは一旦解除する
		clearTreeSelectionFilter();
		// Only issues of type "R" in the chosen category pass, as a row must satisfy both filters.
		viewer.addFilter(new IssueTypeFilter("R"));
		viewer.addFilter(new CategoryFilter(category));
		
		// 件数表示
		Table table = viewer.getTable();
		view.updateDescription(table.getItemCount());
	}
	
	/**
	 * Treeでのタイプ選択時を使用するフィルタを設定する
	 * @param issueType タイプ
	 */
	public void setIssueTypeFilter(String issueType){
		// Drops any earlier tree filter so that only one tree selection applies at a time.
		clearTreeSelectionFilter();
		viewer.addFilter(new IssueTypeFilter(issueType));
		
		// 件数表示
		Table table = viewer.getTable();
		view.updateDescription(table.getItemCount());
	}
	
	public void setClearFilter(){
		clearTreeSelectionFilter();
		// ClearFilter rejects every row, so the table is emptied and the count is set to zero
		// directly instead of being read from the table.
		viewer.addFilter(new ClearFilter());
		
		// 件数表示
		view.updateDescription(0);
	}
	
	/**
	 * IssueID でフィルタリングするフィルタ
	 */
	private class IssueIdFilter extends ViewerFilter {
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Matches the displayed ID exactly, so a partial ID selects nothing.
			return section.get("ISSUEID").equals(((Issue)element).getDisplayIssueID());		
		}
	}
	
	/**
	 * FROM でフィルタリングするフィルタ
	 */
	private class DateFromFilter extends ViewerFilter {

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if("".equals(section.get("FROM"))){
				return true;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Date from_date = null;
			try {
				// A FROM that cannot be read limits nothing, as a blank one.
				from_date = new Date(sdf.parse(section.get("FROM")).getTime());
			} catch (ParseException e) {
				BtsPlugin.getInstance().errorlog(e);
				return true;
			}
			Date check_date = new Date(((Issue)element).getCreateDateTimestamp());

			// Keeps issues created strictly after midnight at the start of the FROM day, parsed
			// with the yyyy/MM/dd pattern in the default time zone.
			if (check_date.after(from_date)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * TO　でフィルタリングするフィルタ
	 */
	private class DateToFilter extends ViewerFilter {

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if("".equals(section.get("TO"))){
				return true;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Date to_date = null;
			try {
				// Adding 1000*60*60*24 = 86,400,000 ms, one day, moves the bound to the midnight
				// after the TO day, so issues created at any time on that day still pass the
				// before check.
				to_date = new Date(sdf.parse(section.get("TO")).getTime() + (1000 * 60 * 60 * 24));				
			} catch (ParseException e) {
				BtsPlugin.getInstance().errorlog(e);
				// A TO that cannot be read limits nothing, the same as a blank one.
				return true;
			}
			Date check_date = new Date(((Issue)element).getCreateDateTimestamp());

			if (check_date.before(to_date)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * タイトル でフィルタリングするフィルタ
	 */
	private class TitleFilter extends ViewerFilter {
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// indexOf gives -1 when the text is absent, and both modes below test only that value.
			int index = ((Issue)element).getTitle().indexOf(section.get("TITLE"));
			
			// When the combo holds the message for key IssueListViewFilter.0, titles containing
			// the text are kept; any other combo value keeps the titles that lack it.
			if(Messages.getString("IssueListViewFilter.0").equals(section.get("TITLECOMBO"))){
				if(index != -1){
					return true;
				}
				else {
					return false;
				}
			}
			else{
				if(index == -1){
					return true;
				}
				else{
					return false;
				}
			}
		}
	}

	/**
	 * 説明 でフィルタリングするフィルタ
	 */
	private class DescFilter extends ViewerFilter {
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			String desc = ((Issue)element).getDescription();
			// A missing description is searched as empty, so for non-empty search text it counts
			// as not containing it.
			if(desc == null){
				desc = "";
			}
			
			int index = desc.indexOf(section.get("DESC"));
			
			// Uses the same two modes as the title filter, chosen by comparing DESCCOMBO with the
			// message for key IssueListViewFilter.1.
			if(Messages.getString("IssueListViewFilter.1").equals(section.get("DESCCOMBO"))){
				if(index != -1){
					return true;
				}
				else {
					return false;
				}
			}
			else{
				if(index == -1){
					return true;
				}
				else{
					return false;
				}
			}			
		}
	}

	/**
	 * 担当者 でフィルタリングするフィルタ
	 */
	private class AssignedFilter extends ViewerFilter {
		
		private String assignedName;
		
		private AssignedFilter(String check_name){
			this.assignedName = check_name;
		}
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Keeps every issue whose assignee differs from this one name; an issue with a null
			// assignee is kept.
			return !(assignedName).equals(((Issue)element).getAssigned()); 
		}
	}

	/**
	 * 優先度 でフィルタリングするフィルタ
	 */
	private class PriorityFilter extends ViewerFilter {
		
		private String priorityName;
		
		private PriorityFilter(String check_name){
			this.priorityName = check_name;
		}
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Hides only issues with exactly this priority name.
			return !(priorityName).equals(((Issue)element).getPriority()); 
		}
	}
	
	/**
	 * ステータス でフィルタリングするフィルタ
	 */
	private class StatusFilter extends ViewerFilter {
		
		private String value;
		
		private StatusFilter(String value){
			this.value = value;
		}
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Hides issues whose raw status value equals this one, so each instance removes one
			// status.
			return !(value).equals(((Issue)element).getStatus()); 
		}
	}
	
	/**
	 * シークレットは隠す
	 */
	private class SecretBugFilter extends ViewerFilter {
		 
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return !((Issue)element).isSecretBug();
		}
	}
	
	/**
	 * 予約は隠す
	 */
	private class ReserveIssueFilter extends ViewerFilter {
			
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return !((Issue)element).isSuspend();
		}
	}
	
	/**
	 * 期限を過ぎているものは隠す
	 */
	private class DeadLineFilter extends ViewerFilter {
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			Date nowStamp = new Date();
			
			if(((Issue)element).getDeadline() != null){
				// One day (86,400,000 ms) is added to the deadline timestamp before it is compared
				// with now, so an issue is hidden only once a full day has passed beyond its
				// deadline.
				Date deadLineStamp = new Date(((Issue)element).getDeadlineTimestamp() + (1000 * 60 * 60 * 24));
				return !(nowStamp.after(deadLineStamp));
			}
			
			// Issues without a deadline are always kept.
			return true;
		}
	}
	
	/**
	 * カテゴリ でフィルタリングするフィルタ
	 */
	private class CategoryFilter extends ViewerFilter implements TreeSelectionFilter{
		private String categoryName;
		
		private CategoryFilter(String categotyName){
			this.categoryName = categotyName;
		}
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Uses equals on the filter's own name, so an issue with a null category never
			// matches.
			return (categoryName).equals(((Issue)element).getCategory());
		}
	}
	
	/**
	 * IssueType　でフィルタリングするフィルタ
	 */
	private class IssueTypeFilter extends ViewerFilter implements TreeSelectionFilter{
		private String issueType;
		
		private IssueTypeFilter(String issueType){
			this.issueType = issueType;
		}
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return issueType.equals(((Issue)element).getType());
		}
	}
	
	/**
	 * Clear
	 */
	private class ClearFilter extends ViewerFilter implements TreeSelectionFilter{
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Rejecting every row leaves the table empty until another tree filter replaces this
			// one.
			return false;
		}	
	}
	
	/**
	 * Treeでの選択操作を行う場合のフィルタ
	 */
	private interface TreeSelectionFilter{}
	
	/**
	 * Tree選択操作で設定されたフィルタをクリア
	 *
	 */
	private void clearTreeSelectionFilter(){
		ViewerFilter[] filters = viewer.getFilters();
		if(filters == null) return;
		
		for(int i=0; i < filters.length; i++){
			// Only marked filters are removed; the filters built from the saved settings stay.
			if(filters[i] instanceof TreeSelectionFilter){
				viewer.removeFilter(filters[i]);
			}
		}
	}
}
