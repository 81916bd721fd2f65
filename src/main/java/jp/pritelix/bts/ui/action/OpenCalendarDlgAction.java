/*
 * Opens a month-grid calendar dialog and writes the clicked day into a Text widget, formatted with
 * the pattern yyyy/MM/dd. The action holds the shown year and 1-based month; the nested dialog
 * reads them to build its grid and changes them when the user moves between months. The dialog
 * fills a seven-column grid row by row: a title, three navigation labels, weekday headers, day
 * cells from the Sunday of the week holding the 1st to the Saturday of the week holding the last
 * day, and a close row. A month change disposes the area's children, rebuilds them from the new
 * year and month, then re-lays out every ancestor composite.
 */
package jp.pritelix.bts.ui.action;

import java.util.Calendar;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OpenCalendarDlgAction extends Action {
	/**
	 * Receives the chosen date, and its shell parents the dialog.
	 */
	private Text text;

	/**
	 * Snapshot taken only inside moveToday; the grid's today highlight calls
	 * Calendar.getInstance() itself.
	 */
	private Calendar today;
	private int currentYear;
	/**
	 * 1-based month (1 to 12), unlike Calendar.MONTH; every reader adds or subtracts 1 when it
	 * talks to Calendar.
	 */
	private int currentMonth;
	/**
	 * Starts on the current month; run() never resets it, so reopening the dialog shows the month
	 * last viewed.
	 */
	public OpenCalendarDlgAction(Text text) {
		this.text = text;
		moveToday();
	}

	public void run() {
		CalendarDlg calendarDlg = new CalendarDlg(this,text.getShell());
		calendarDlg.open();
	}

	final void moveToday() {
		today        = Calendar.getInstance();
		currentYear  = today.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so +1 keeps the 1..12 convention that moveMonth wraps and the
		// title prints.
		currentMonth = today.get(Calendar.MONTH)+1;
	}


	/**
	 * Static nested class: it reaches the year, month and target field only through the action
	 * passed in.
	 */
	public static class CalendarDlg extends Dialog {
		/**
		 * The seven-column grid, recreated on every month change.
		 */
		private Composite composite;
		/**
		 * The parent handed to createDialogArea, kept so moveMonth can empty it and build the grid
		 * again inside it.
		 */
		private Composite parentComposite;
		private Font font;
		/**
		 * One saved colour pair for all hover labels: changeGround stores the hovered label's
		 * colours and returnGround puts back whatever was stored last.
		 */
		private Color tempBackColor;
		private Color tempForeColor;
		final OpenCalendarDlgAction action;

		protected CalendarDlg(OpenCalendarDlgAction action,Shell parentShell) {
			super(parentShell);
			this.action = action;
			// The plug-in's shared font for most labels; labels that need other colours create
			// their own objects.
			font = BtsPlugin.getInstance().getFont(SWT.NORMAL);
		}

		/**
		 * Called once from createContents and again from moveMonth with the same parent. The
		 * create calls must keep this order because GridLayout fills cells left to right; every
		 * row adds up to exactly 7 columns (7, 2+3+2, 7 headers, days in whole weeks, 7).
		 */
		protected Control createDialogArea(Composite parent) {
			parentComposite = parent;

			getShell().setText(Messages.getString("OpenCalendarDlgAction.0")); //$NON-NLS-1$
			getShell().setMinimumSize(175,270);

			composite = (Composite)super.createDialogArea(parentComposite);
			composite.setBackground
				(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			
			// true makes the seven columns equal width, so each weekday column lines up with its
			// header.
			GridLayout layout = new GridLayout(7,true);
			layout.horizontalSpacing = 0; 
			layout.verticalSpacing = 0; 
			composite.setLayout(layout);

			createCurrentMonth();
			createMoveMonth();
			createWeek();
			createDay();
			closeCalendar();

			return composite;
		}

		/**
		 * Builds only the dialog area, with no button bar, so the dialog closes through a day
		 * click or the close label.
		 */
		protected Control createContents( Composite parent ) {
			Composite composite = new Composite(parent,SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.marginWidth  = 0;
			layout.verticalSpacing = 0;
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			applyDialogFont(composite);
			initializeDialogUnits(composite);
			// Stored in Dialog's own field so the base class sees the area built here.
			dialogArea = createDialogArea(composite);
			return composite;
		}

		private void createCurrentMonth() {
			CLabel monthLabel = new CLabel(composite,SWT.CENTER);
			monthLabel.setFont(BtsPlugin.getInstance().getFont(SWT.BOLD));
			monthLabel.setBackground(new Color(Display.getCurrent(), new RGB(140, 140, 255)));
			monthLabel.setForeground(new Color(Display.getCurrent(), new RGB(255, 255, 255)));
			// Joins year, a message, month and a second message; e.g. currentYear 2024 and
			// currentMonth 3 give 2024, then the first message, then 3, then the second.
			monthLabel.setText(new StringBuffer(String.valueOf(action.currentYear))
				.append(Messages.getString("OpenCalendarDlgAction.1")) //$NON-NLS-1$
				.append(action.currentMonth)
				.append(Messages.getString("OpenCalendarDlgAction.2")) //$NON-NLS-1$
				.toString());
		
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
			// Spans the whole row so the title takes the first line alone.
			data.horizontalSpan = 7;
			monthLabel.setLayoutData(data);
		}

		/**
		 * Three labels spanning 2, 3 and 2 columns fill exactly one seven-column row.
		 */
		private void createMoveMonth() {
			CLabel lastMonthLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			lastMonthLabel.setFont(font);
			lastMonthLabel.setBackground(new Color(Display.getCurrent(), new RGB(245, 245, 255)));
			lastMonthLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0, 255)));
			lastMonthLabel.setText(Messages.getString("OpenCalendarDlgAction.3")); //$NON-NLS-1$
		
			GridData lastMonthData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
			lastMonthData.horizontalSpan = 2;
			lastMonthLabel.setLayoutData(lastMonthData);
			lastMonthLabel.addMouseTrackListener
				(new LabelMouseTrackAdapter(lastMonthLabel));
			lastMonthLabel.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					// One month back; moveMonth wraps January to December of the year before.
					moveMonth(-1);
				}
			});
		
			CLabel nowMonthLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			nowMonthLabel.setFont(font);
			nowMonthLabel.setBackground(new Color(Display.getCurrent(), new RGB(245, 245, 255)));
			nowMonthLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0, 255)));
			nowMonthLabel.setText(Messages.getString("OpenCalendarDlgAction.4")); //$NON-NLS-1$
			GridData nowMonthData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
			nowMonthData.horizontalSpan = 3;
			nowMonthLabel.setLayoutData(nowMonthData);
			nowMonthLabel.addMouseTrackListener
				(new LabelMouseTrackAdapter(nowMonthLabel));
			nowMonthLabel.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					// Resets the action to the current year and month first; moveMonth(0) then
					// skips the wrap and only rebuilds the grid.
					action.moveToday();
					moveMonth(0);
				}	
			});

			CLabel nextMonthLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			nextMonthLabel.setFont(font);
			nextMonthLabel.setBackground(new Color(Display.getCurrent(), new RGB(245, 245, 255)));
			nextMonthLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0, 255)));
			nextMonthLabel.setText(Messages.getString("OpenCalendarDlgAction.5")); //$NON-NLS-1$
			GridData nextMonthData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
			nextMonthData.horizontalSpan = 2;
			nextMonthLabel.setLayoutData(nextMonthData);
			nextMonthLabel.addMouseTrackListener
					(new LabelMouseTrackAdapter(nextMonthLabel));
			nextMonthLabel.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					moveMonth(+1);
				}
			});

		}

		/**
		 * Headers run Sunday to Saturday to match createDay, whose first cell is always a Sunday;
		 * Sunday text is red and Saturday blue, as in the day cells.
		 */
		private void createWeek() {
			CLabel sundayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			sundayLabel.setFont(font);
			sundayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			sundayLabel.setForeground(new Color(Display.getCurrent(), new RGB(255,   0,   0)));
			sundayLabel.setText(Messages.getString("OpenCalendarDlgAction.6")); //$NON-NLS-1$
			sundayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			CLabel mondayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			mondayLabel.setFont(font);
			mondayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			mondayLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0,   0)));
			mondayLabel.setText(Messages.getString("OpenCalendarDlgAction.7")); //$NON-NLS-1$
			mondayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			CLabel tuesdayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			tuesdayLabel.setFont(font);
			tuesdayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			tuesdayLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0,   0)));
			tuesdayLabel.setText(Messages.getString("OpenCalendarDlgAction.8")); //$NON-NLS-1$
			tuesdayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			CLabel wednesdayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			wednesdayLabel.setFont(font);
			wednesdayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			wednesdayLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0,   0)));
			wednesdayLabel.setText(Messages.getString("OpenCalendarDlgAction.9")); //$NON-NLS-1$
			wednesdayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			CLabel thursdayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			thursdayLabel.setFont(font);
			thursdayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			thursdayLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0,   0)));
			thursdayLabel.setText(Messages.getString("OpenCalendarDlgAction.10")); //$NON-NLS-1$
			thursdayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			CLabel fridayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			fridayLabel.setFont(font);
			fridayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			fridayLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0,   0)));
			fridayLabel.setText(Messages.getString("OpenCalendarDlgAction.11")); //$NON-NLS-1$
			fridayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			CLabel saturdayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			saturdayLabel.setFont(font);
			saturdayLabel.setBackground(new Color(Display.getCurrent(), new RGB(225, 225, 225)));
			saturdayLabel.setForeground(new Color(Display.getCurrent(), new RGB(  0,   0, 255)));
			saturdayLabel.setText(Messages.getString("OpenCalendarDlgAction.12")); //$NON-NLS-1$
			saturdayLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		}
		
		private void createDay(){
			// 月初を含む週の日曜から月末を含む週の土曜までを並べる
			// Both ends at noon of their day, and days counted on the calendar, so a day of 23 or
			// 25 hours (daylight saving) neither repeats nor skips a date.
			Calendar startDate = Calendar.getInstance();
			// clear() drops the current time-of-day fields so only the date and noon set next take
			// effect.
			startDate.clear();
			startDate.set(action.currentYear,action.currentMonth-1,1,12,0);
			// DAY_OF_WEEK is 1 for Sunday, so adding 1 minus it steps back to Sunday: for March
			// 2024 the 1st is a Friday (6), adding -5 gives 25 February.
			startDate.add(Calendar.DATE,1-startDate.get(Calendar.DAY_OF_WEEK));
			Calendar endDate = Calendar.getInstance();
			endDate.clear();
			// Month index currentMonth is the next month's 0-based index; for December (12) the
			// lenient Calendar rolls it to January of the following year.
			endDate.set(action.currentYear,action.currentMonth,1,12,0);
			endDate.add(Calendar.DATE,-1);
			// Back one day to the month's last day, then forward to Saturday: 31 March 2024 is a
			// Sunday (1), so adding 6 gives 6 April, making 42 cells.
			endDate.add(Calendar.DATE,7-endDate.get(Calendar.DAY_OF_WEEK));
		
			// Both ends sit at noon, so the loop includes the final Saturday and stops right after
			// it.
			while (startDate.getTimeInMillis() <= endDate.getTimeInMillis()) {
				CLabel dayLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
				dayLabel.setFont(font);
				dayLabel.setText
					(new StringBuffer(" ") //$NON-NLS-1$
					.append(Integer.toString(startDate.get(Calendar.DAY_OF_MONTH)))
					.append(" ").toString()); //$NON-NLS-1$ 
				GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
				data.heightHint=25;
				dayLabel.setLayoutData(data);
				// Passes the millisecond value, not the Calendar, because startDate keeps moving
				// after this cell is built.
				dayLabel.addMouseListener(new DayMouseAdapter(startDate.getTimeInMillis()));

				// Today's cell wins over weekend colouring, and it is highlighted even when today
				// falls in a padding day of the month before or after.
				if (Calendar.getInstance().get(Calendar.YEAR)==startDate.get(Calendar.YEAR)
					&&Calendar.getInstance().get(Calendar.MONTH)==startDate.get(Calendar.MONTH)
					&&Calendar.getInstance().get(Calendar.DAY_OF_MONTH)==startDate.get(Calendar.DAY_OF_MONTH)) {
						dayLabel.setBackground(new Color(Display.getCurrent(), new RGB(255, 255, 221)));
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(179, 165,  90)));
						dayLabel.addMouseTrackListener
							(new LabelMouseTrackAdapter(dayLabel));
				}
				// 日曜、土曜の色
				else if(startDate.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) {
					dayLabel.setBackground(new Color(Display.getCurrent(), new RGB(255, 235, 235)));
					// currentMonth is 1-based, so MONTH+1 compares like with like; padding days
					// from other months get the paler colour.
					if (action.currentMonth==startDate.get(Calendar.MONTH)+1) {
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(255, 0, 0)));
					}
					else {
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(255, 180, 180)));
					}
					dayLabel.addMouseTrackListener
							(new LabelMouseTrackAdapter(dayLabel));
				}
				else if(startDate.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) {
					dayLabel.setBackground(new Color(Display.getCurrent(), new RGB(235, 235, 255)));
					if (action.currentMonth==startDate.get(Calendar.MONTH)+1) {
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(0, 0, 255)));
					}
					else {
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(180, 180, 255)));
					}
					dayLabel.addMouseTrackListener
							(new LabelMouseTrackAdapter(dayLabel));
				}
				else {
					dayLabel.setBackground(new Color(Display.getCurrent(), new RGB(255, 255, 255)));
					if (action.currentMonth==startDate.get(Calendar.MONTH)+1) {
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(0, 0, 0)));
					}
					else {
						dayLabel.setForeground(new Color(Display.getCurrent(), new RGB(180, 180, 180)));
					}
					dayLabel.addMouseTrackListener
							(new LabelMouseTrackAdapter(dayLabel));
				}
				// Steps by a calendar day, not by a fixed number of milliseconds, so the date
				// advances by one each time.
				startDate.add(Calendar.DATE,1);
			}
		}

		/**
		 * Hover highlight for one label: entering paints it green and leaving restores the colours
		 * stored in the dialog's shared pair.
		 */
		private class LabelMouseTrackAdapter extends MouseTrackAdapter {
			private CLabel label;
			
			private LabelMouseTrackAdapter(CLabel label ) {
				this.label = label;
			}
			
			public void mouseEnter(MouseEvent e) {
				changeGround(label);
			}
			
			public void mouseExit(MouseEvent e) {
				returnGround(label);
			}
		}

		private void changeGround(CLabel label ) {
			// Saved before repainting so returnGround can restore the label's own colours, which
			// differ from cell to cell.
			tempBackColor = label.getBackground();
			tempForeColor = label.getForeground();
			label.setBackground
				(new Color(Display.getCurrent(), new RGB(235, 255, 235)));
			label.setForeground
				(new Color(Display.getCurrent(), new RGB(0,255,0)));
		}

		private void returnGround(CLabel label) {
			label.setBackground(tempBackColor);
			label.setForeground(tempForeColor);
		}


		/**
		 * The date is formatted once, when the cell is built; a click writes it into the action's
		 * target field and closes the dialog.
		 */
		private class DayMouseAdapter extends MouseAdapter {
			private String selectDate;

			public DayMouseAdapter(long date) {
				selectDate = BTSUtility.formatDate(date,"yyyy/MM/dd"); //$NON-NLS-1$
			}
			
			public void mouseDown(MouseEvent e) {
				action.text.setText(selectDate);
				close();
			}
		}
		
		/**
		 * Last row, spanning all seven columns; closing here leaves the target field unchanged.
		 */
		private void closeCalendar() {
			CLabel closeLabel = new CLabel(composite,SWT.CENTER | SWT.BORDER);
			closeLabel.setFont(font);
			closeLabel.setBackground(new Color(Display.getCurrent(), new RGB(245, 245, 255)));
			closeLabel.setForeground(new Color(Display.getCurrent(), new RGB(0, 0, 255)));
			closeLabel.setText(Messages.getString("OpenCalendarDlgAction.13")); //$NON-NLS-1$
		
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
			data.horizontalSpan = 7;
			closeLabel.setLayoutData(data);
			closeLabel.addMouseTrackListener
				(new LabelMouseTrackAdapter(closeLabel));
			closeLabel.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					close();
				}
			});
		}
	
		/**
		 * Callers pass only -1, 0 or +1, and the wrap handles one step past either end: month 12
		 * plus 1 gives 13, so the year goes up and the month becomes 1; month 1 minus 1 gives 0,
		 * so the year goes down and the month becomes 12.
		 */
		final void moveMonth(int adjust) {
			action.currentMonth += adjust;
			if(action.currentMonth>12) {
				action.currentYear  += 1;
				action.currentMonth =  1;
			}
			else if(action.currentMonth<1) {
				action.currentYear  -= 1;
				action.currentMonth = 12;
			}
			//renew all
			Control[] children = parentComposite.getChildren();
			for(int i=0;i<children.length;i++){
				children[i].dispose();
				// Clears only this local array; the disposal above is what removes the widgets.
				children[i] = null;
			}
			// Rebuilds from the updated year and month; this also resets the shell title and
			// minimum size.
			createDialogArea(parentComposite);
			reflow();
		}
		
		/**
		 * Turns off redraw up the whole parent chain, lays out each ancestor so the new grid's
		 * size propagates, then turns redraw back on, so the intermediate layouts are not painted.
		 */
		private void reflow() {
			Composite c = parentComposite;
			while(c != null) {
				c.setRedraw(false);
				c = c.getParent();
			}
			c = parentComposite;           
			while(c != null) {
				c.layout(true);
				c = c.getParent();
			}
			c = parentComposite;           
			while(c != null) {
				c.setRedraw(true);
				c = c.getParent();
			}
		}
	}
}
