/*
 * Builds one of four tracking reports from the given issue list and writes it as XML or HTML.
 * exportRun reads the dialog's report radio buttons to pick a builder: per-issue rows, counts per
 * assignee, counts per status, or cumulative opened and closed counts over time. It passes the
 * resulting bean or bean array to outputFile, which either serializes it straight to the target
 * file or serializes it to tmp.xml in the filter folder and transforms that with the matching XSL
 * stylesheet. For the cumulative report, countBug, createChart and the row builder share
 * minTimestamp, maxTimestamp and the two total arrays, so countBug must run first; createChart
 * also writes bug.png into the filter folder.
 */
package jp.pritelix.bts.ui.navigator;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.data.OutputAssigned;
import jp.pritelix.bts.data.OutputBugChart;
import jp.pritelix.bts.data.OutputIssues;
import jp.pritelix.bts.data.OutputStatus;
import jp.pritelix.bts.facade.IssueHistoryFacade;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

/**
 *	誤検知集計結果の出力処理を行う。
 * 
 */
public class IssueClassifiedExport {

	/** ダイアログ */
	private IssueClassifiedExportDialog dialog;

	/** テーブルに表示している誤検知リスト */
	private List issueList;

	/** 出力ファイル */
	private String fileName = null;

	/** Filterフォルダのパス */
	private String filterPath;

	/** 担当者リスト配列 */
	private String[] assigned;

	// ** グラフ表示のための項目 ************/
		
	/** 最小日時 */
	private Timestamp minTimestamp;
	
	/** 最大日時 */
	private Timestamp maxTimestamp;
	
	/** 累積更新状態：未対応＋処置済の数のバグ */
	private int [] updateOpenTotal;
	
	/** 累積更新状態：クローズ済の数のバグ */
	private int [] updateCloseTotal;
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param dialog ダイアログ
	 * @param issueList 誤検知リスト
	 * @param fileName 出力先ファイル名
	 * @param filterPath Filterフォルダのパス
	 */
	public IssueClassifiedExport(IssueClassifiedExportDialog dialog, List issueList, String fileName, String filterPath) {
		// The dialog is kept rather than its values, so header, footer, unit and format choices
		// are read when exportRun runs. filterPath is the folder that receives tmp.xml,
		// output.css, the icons and the chart image, while fileName receives the final output.
		this.dialog = dialog;
		this.issueList = issueList;
		this.fileName = fileName;
		this.filterPath = filterPath;
	}

	/**
	 * 出力処理を行う。
	 */
	public void exportRun() {

		// 「すべての一覧」の場合、
		if (dialog.issueListRdi.getSelection()) {
			// 出力処理
			outputFile(setIssues());
		// 「担当者別の件数」の場合、
		} else if (dialog.cntAssignedRdi.getSelection()) {
			// 出力処理
			outputFile(setAssigned());
		// 「状態別の件数」の場合、
		} else if (dialog.cntStatusRdi.getSelection()) {
			// 出力処理
			outputFile(setStatus());
		// 「累積更新状態＋グラフ」の場合、
		} else if (dialog.totalBugRdi.getSelection()) {
			// グラフ表示項目取得
			outputFile(setBugChart());
		}
	}

	/**
	 * ファイル出力処理を行う。
	 * 
	 * @param obj Objectリスト
	 */
	private void outputFile(Object obj) {
		// Every failure, including an I/O or transform error, is logged and shown to the user in an
		// error dialog.
		try {
			// 「XMLファイル」の場合
			if (dialog.fileXMLRdi.getSelection()) {

				// XMLファイル出力
				BTSUtility.serialize(new File(fileName), obj);
			// 「HTMLファイル」の場合
			} else if (dialog.fileHTMRdi.getSelection()) {
				
				// HTMLの背景とタイトルを装飾するCSS出力
				BtsPlugin.getInstance().copy("doc/output.css", filterPath + "/output.css");
				
				// 一時ファイル出力
				BTSUtility.serialize(new File(filterPath + "/tmp.xml"), obj);

				// HTML作成
				TransformerFactory tFactory = TransformerFactory.newInstance();
				// styleSheetのURLを初期化
				URL url = null;

				// 「すべての一覧」の場合、
				if (dialog.issueListRdi.getSelection()) {
				
					// アイコン出力
					BtsPlugin.getInstance().copy("icons/error1.gif", filterPath + "/error1.gif");
					// Only the full-list report copies the two icons; they and output.css are
					// placed in filterPath beside tmp.xml.
					BtsPlugin.getInstance().copy("icons/warning1.gif", filterPath + "/warning1.gif");
					// styleSheetのURLを取得
					url = BtsPlugin.getInstance().getURL("doc/outputIssues.xsl");
				} 
				// 「担当者別の件数」の場合、
				else if (dialog.cntAssignedRdi.getSelection()) {
					// styleSheetのURLを取得
					url = BtsPlugin.getInstance().getURL("doc/outputAssigned.xsl");
				} 
				// 「状態別の件数」の場合、
				else if (dialog.cntStatusRdi.getSelection()) {
					// styleSheetのURLを取得
					url = BtsPlugin.getInstance().getURL("doc/outputStatus.xsl");
				} 
				// 「累積更新状態＋グラフ」の場合、
				else if (dialog.totalBugRdi.getSelection()) {
					// styleSheetのURLを取得
					url = BtsPlugin.getInstance().getURL("doc/outputBugChart.xsl");
				} 

				// The stylesheet is chosen by the same radio test as in exportRun, so it matches
				// the kind of object just serialized to tmp.xml.
				try (InputStream is = url.openStream()) {
					// HTML作成
					Transformer transformer = tFactory.newTransformer(new StreamSource(is));
			
					// Setting the property here makes the HTML UTF-8 whatever encoding the
					// stylesheet itself declares.
					transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					// tmp.xml is read back from disk rather than passed in memory, and nothing
					// here removes it after the transform.
					try (InputStream fis = new FileInputStream(filterPath + "/tmp.xml");
							OutputStream fos = new FileOutputStream(fileName)) {
						// A transform error leaves through the outer catch; try-with-resources
						// closes both file streams and then the stylesheet stream first.
						transformer.transform(new StreamSource(fis), new StreamResult(fos));
					}
				}
			}
		} catch (Exception e) {
			// エラーログ
			BtsPlugin.getInstance().error(e);
		}
	}

	/**
	 * 「すべての一覧」のObjectリストを取得して返す。
	 * 
	 * @return 「すべての一覧」のObject配列
	 */
	private OutputIssues[] setIssues() {

		// 「すべての一覧」を保存する配列
		OutputIssues[] outputIssue = new OutputIssues[issueList.size()];
		// プロジェクト情報の取得
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		// 期限の設定を表示用変数に格納する
		String limit = null;
		// 「日付を指定する」を指すけば
		if (config.isUntilDeadLineCheck()) {
			// 日時を表示用変数に格納する
			limit = config.getUntilDeadLine();
		} else {
			// Default値を表示用変数に格納する
			limit = "-";
		}
		// 取得したissueをObjectに格納する
		for (int i = 0; i < issueList.size(); i++) {

			// 1件のIssueを取得する
			Issue issue = (Issue) issueList.get(i);
			
			// The integer from judgeLimit is stored as its decimal text in the deadline field.
			int limitType = BTSUtility.judgeLimit(issue);

			// Every element repeats the same header, footer, current date, limit and total count,
			// so any single row carries the report-wide values.
			outputIssue[i] = new OutputIssues(); 
			outputIssue[i].setDeadline(Integer.toString(limitType));
			// IDを設定する
			outputIssue[i].setIssueID(issue.getDisplayIssueID());
			// タイトルを設定する
			outputIssue[i].setTitle(issue.getTitle());
			// カテゴリーを設定する
			outputIssue[i].setCategory(issue.getCategory());
			// 優先順位を設定する
			outputIssue[i].setPriority(issue.getPriority());
			// 状態を設定する
			outputIssue[i].setStatusValue(issue.getStatus());
			// Both the raw status value and its description are stored; getEnumFromValue maps the
			// value to its IssueStatus constant to get the description.
			outputIssue[i].setStatus(IssueStatus.getEnumFromValue(issue.getStatus()).getDescription());
			// 担当者を設定する
			outputIssue[i].setAssigned(issue.getAssigned());
			// 作成日を設定する
			outputIssue[i].setCreateDate(BTSUtility.formatDate(issue.getCreateDate()));
			// ヘッダーを設定する
			outputIssue[i].setHeader(dialog.headerTxt.getText().trim());
			// フッターを設定する
			outputIssue[i].setFooter(dialog.footerTxt.getText().trim());
			// 現在日付を設定する
			outputIssue[i].setNowDate(BTSUtility.formatDate(new Date()));
			// 期限を設定する
			outputIssue[i].setLimit(limit);
			// 総件数を設定する
			outputIssue[i].setIssueNum(Integer.toString(issueList.size()));


		}
		// 「すべての一覧」のObjectリストを返す
		return outputIssue;

	}

	/**
	 * 「担当者別の件数」のObjectリストを取得して返す。
	 * 
	 * @return 「担当者別の件数」のObject配列
	 */
	private OutputAssigned[] setAssigned() {

		// 変数の初期化：担当者別の件数
		int assignedCnt = 0;
		// The Cnt variables are reset for each assignee, while the Sum variables add up across all
		// assignees for the totals row at index 0.
		int assignedSum = 0;
		int resolvedCnt = 0;
		int resolvedSum = 0;
		int verifiedCnt = 0;
		int verifiedSum = 0;
		int closedCnt = 0;
		int closedSum = 0;
		int sum = 0;
		int allSum = 0;
		
		// 担当者を取得する
		try {
			// If the project is not open, assigned keeps whatever an earlier call left in the
			// field; a database error here is only logged.
			CurrentProject currentProj = CurrentProject.getInsance();
			if (currentProj.isOpen()) {
				// FACADE 生成
				ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();
				// The facade's names decide the rows: one row per name, in the facade's order, at
				// indices 1 to n, with index 0 reserved for totals.
				assigned = issueModifyFacade.getAssignedTypeR();
			}
		} catch (BtsDBException e) {
			// エラーログ
			BtsPlugin.getInstance().errorlog(e);
		}

		// 「担当者別の件数」を保存する配列
		OutputAssigned[] outputAssigned
			= new OutputAssigned[assigned.length + 1];

		// 担当者ごとの件数を配列の1番目以降に格納する
		for (int i = 0; i < assigned.length; i++) {

			assignedCnt = 0;
			resolvedCnt = 0;
			verifiedCnt = 0;
			closedCnt = 0;
			sum = 0;

			// 「担当者別の件数」を集計する
			for (int j = 0; j < issueList.size(); j++) {
				// 1件のIssueを取得する
				Issue issue = (Issue) issueList.get(j);
				// Only four statuses are counted per assignee; an issue in any other status, such
				// as opened, adds to no row.
				String status = issue.getStatus();
				// 担当者が一致する場合
				if (assigned[i].equals(issue.getAssigned())) {
					// ステータス別に件数を数える
					if (IssueStatus.ASSIGNED_VALUE.equals(status)) {
						assignedCnt++;
					} else if (IssueStatus.RESOLVED_VALUE.equals(status)) {
						resolvedCnt++;
					} else if (IssueStatus.VERIFIED_VALUE.equals(status)) {
						verifiedCnt++;
					} else if (IssueStatus.CLOSED_VALUE.equals(status)) {
						closedCnt++;
					}
				}
			}

			// sum covers just the four counted statuses. For example, 2 assigned, 1 resolved, 0
			// verified and 3 closed give sum 6.
			sum = assignedCnt + resolvedCnt + verifiedCnt + closedCnt;
			// 配列の代入する
			outputAssigned[i + 1] = new OutputAssigned();
			outputAssigned[i + 1].setAssigned(assigned[i]);
			outputAssigned[i + 1].setAssignedCnt(Integer.toString(assignedCnt));
			outputAssigned[i + 1].setResolvedCnt(Integer.toString(resolvedCnt));
			outputAssigned[i + 1].setVerifiedCnt(Integer.toString(verifiedCnt));
			outputAssigned[i + 1].setClosedCnt(Integer.toString(closedCnt));
			outputAssigned[i + 1].setSum(Integer.toString(sum));
			// rateCalculate gives assignedCnt as a percentage of sum rounded half-up to one
			// decimal, for example 1 of 3 gives "33.3" and 2 of 3 gives "66.7". With sum 0 the
			// double division yields NaN, BigDecimal rejects that text, and the catch stores
			// "0.0".
			try {
				// 担当者別の未対応の独占率を取得する。
				outputAssigned[i + 1].setAssignedRate(rateCalculate(assignedCnt, sum));
			} catch (Exception e) {
				outputAssigned[i + 1].setAssignedRate("0.0");
			}

			// 担当者の小計
			assignedSum += assignedCnt;
			resolvedSum += resolvedCnt;
			verifiedSum += verifiedCnt;
			closedSum += closedCnt;
			allSum += sum;
		}

		// 配列の0番目に全体の集計情報を格納する。
		outputAssigned[0] = new OutputAssigned();
		// 担当者全体の未対応の数を格納する
		outputAssigned[0].setAssignedSum(Integer.toString(assignedSum));
		// 担当者全体の対応済の数を格納する 
		outputAssigned[0].setResolvedSum(Integer.toString(resolvedSum));
		// 担当者全体の処置済の数を格納する 
		outputAssigned[0].setVerifiedSum(Integer.toString(verifiedSum));
		// 担当者全体のクローズ済の数を格納する 
		outputAssigned[0].setClosedSum(Integer.toString(closedSum));
		// allSum counts every issue placed in some assignee row, and a name listed twice would
		// count its issues twice. The opened count that follows is the remainder: issues in an
		// uncounted status or with an assignee not in the list; for example 10 issues with allSum
		// 7 give 3.
		outputAssigned[0].setAllSum(Integer.toString(allSum));
		// 担当者別に集計されなかったIssueの数を設定する
		outputAssigned[0].setOpenedCnt(Integer.toString(issueList.size() - allSum));
		// The average is the overall ratio assignedSum to allSum, not the mean of the row rates;
		// rows of 1 of 2 and 0 of 8 give 10.0, not 25.0.
		try {
			// 担当者未対応の独占率の平均を設定する
			outputAssigned[0].setAssignedRateAvg(rateCalculate(assignedSum, allSum));
		} catch (Exception e) {
			// Reached when allSum is 0, for the same NaN reason as the row rates.
			outputAssigned[0].setAssignedRateAvg("0.0");
		}
		// ヘッダーを設定する
		outputAssigned[0].setHeader(dialog.headerTxt.getText().trim());
		// フッターを設定する
		outputAssigned[0].setFooter(dialog.footerTxt.getText().trim());
		// 現在日付を設定する
		outputAssigned[0].setNowDate(BTSUtility.formatDate(new Date()));

		// 「担当者別の件数」のObjectリストを返す
		return outputAssigned;
	}

	/**
	 * 「状態別の件数」のObjectを取得して返す。
	 * 
	 * @return 「状態別の件数」のObject
	 */
	private OutputStatus setStatus() {

		// 変数の初期化：状態別の件数
		int openedCnt = 0;
		// Each OverCnt counts issues of that status whose deadline has passed by deadLineOver's
		// rule; closed issues get no overdue count.
		int openedOverCnt = 0;
		int assignedCnt = 0;
		int assignedOverCnt = 0;
		int resolvedCnt = 0;
		int resolvedOverCnt = 0;
		int verifiedCnt = 0;
		int verifiedOverCnt = 0;
		int closedCnt = 0;

		// 集計
		// 状態別のカウンタは、　未対応や対応済などのステータス別で
		// バグ数を集計する
		for (int i = 0; i < issueList.size(); i++) {
			// 1件のIssueを取得する
			Issue issue = (Issue) issueList.get(i);
			// 現在日付で期限切れの判定を行う
			boolean judge = deadLineOver(issue);
			// Any status other than the four open ones falls into closedCnt, so each issue is
			// counted once and statusSum equals the size of issueList.
			String status = issue.getStatus();
			if (IssueStatus.OPENED_VALUE.equals(status)) {
				openedCnt++;
				if (judge) {
					openedOverCnt++;
				}
			} else if (IssueStatus.ASSIGNED_VALUE.equals(status)) {
				assignedCnt++;
				if (judge) {
					assignedOverCnt++;
				}
			} else if (IssueStatus.RESOLVED_VALUE.equals(status)) {
				resolvedCnt++;
				if (judge) {
					resolvedOverCnt++;
				}
			} else if (IssueStatus.VERIFIED_VALUE.equals(status)) {
				verifiedCnt++;
				if (judge) {
					verifiedOverCnt++;
				}
			} else {
				closedCnt++;
			}
		}

		// For example, 3 opened, 2 assigned, 1 resolved, 0 verified and 4 closed give notClosedSum
		// 6 and statusSum 10.
		int notClosedSum = openedCnt + assignedCnt + resolvedCnt + verifiedCnt;
		int notClosedOverSum = openedOverCnt + assignedOverCnt
								 + resolvedOverCnt + verifiedOverCnt;
		int statusSum = notClosedSum + closedCnt;
		// 「状態別の件数」のObjectを取得する
		OutputStatus outputStatus = new OutputStatus();
		outputStatus.setOpenedCnt(Integer.toString(openedCnt));
		outputStatus.setOpenedOverCnt(Integer.toString(openedOverCnt));
		outputStatus.setAssignedCnt(Integer.toString(assignedCnt));
		outputStatus.setAssignedOverCnt(Integer.toString(assignedOverCnt));
		outputStatus.setResolvedCnt(Integer.toString(resolvedCnt));
		outputStatus.setResolvedOverCnt(Integer.toString(resolvedOverCnt));
		outputStatus.setVerifiedCnt(Integer.toString(verifiedCnt));
		outputStatus.setVerifiedOverCnt(Integer.toString(verifiedOverCnt));
		outputStatus.setClosedCnt(Integer.toString(closedCnt));
		outputStatus.setNotClosedSum(Integer.toString(notClosedSum));
		outputStatus.setNotClosedOverSum(Integer.toString(notClosedOverSum));
		outputStatus.setStatusSum(Integer.toString(statusSum));
		// ヘッダーを設定する
		outputStatus.setHeader(dialog.headerTxt.getText().trim());
		// フッターを設定する
		outputStatus.setFooter(dialog.footerTxt.getText().trim());
		// 現在日付を設定する
		outputStatus.setNowDate(BTSUtility.formatDate(new Date()));
		// 「状態別の件数」のObjectを返す
		return outputStatus;
	}

	/**
	 * 「累積更新状態＋グラフ」のObjectリストを取得して返す。
	 * 
	 * @return 「累積更新状態＋グラフ」のObject配列
	 */
	private OutputBugChart[] setBugChart() {
		// グラフ表示項目の取得
		countBug();
		// グラフ表示項目の設置
		createChart();

		// 「累積更新状態＋グラフ」を保存する配列
		OutputBugChart[] outputBugCharts = new OutputBugChart[updateOpenTotal.length];
		
		// 現在の処理日時
		Calendar calendar = Calendar.getInstance();
		// countBug must have run, since it sets minTimestamp and the array lengths read here. Row
		// dates start at the earliest kept history time and step one unit per row, the same walk
		// createChart makes, so row i and chart point i name the same period. With no history the
		// arrays are empty and no rows are made.
		calendar.setTimeInMillis(minTimestamp.getTime());
		for (int i = 0; i < updateOpenTotal.length; i++) {

			// The remaining count is cumulative opened minus cumulative closed for the slot; for
			// example 5 and 2 give 3.
			outputBugCharts[i] = new OutputBugChart();
			// 未対応＋対応済バグの数を設置する
			outputBugCharts[i].setOpenedBug(Integer.toString(updateOpenTotal[i]));
			// クローズ済バグの数を設置する
			outputBugCharts[i].setClosedBug(Integer.toString(updateCloseTotal[i]));
			// 残りバグの数を設置する
			outputBugCharts[i].setRemainBug(
					Integer.toString(updateOpenTotal[i] - updateCloseTotal[i]));
			// ヘッダーを設定する
			outputBugCharts[i].setHeader(dialog.headerTxt.getText().trim());
			// フッターを設定する
			outputBugCharts[i].setFooter(dialog.footerTxt.getText().trim());
			//現在日付を設定する
			outputBugCharts[i].setNowDate(BTSUtility.formatDate(new Date()));
			
			// 「月単位」を選択した場合、
			if (dialog.unitMonthRdi.getSelection()) {
				// 日付を設定する
				outputBugCharts[i].setDate(BTSUtility.formatDate(calendar.getTime(), "yyyy/M"));
				// 単位を設置する
				outputBugCharts[i].setUnit(Messages.getString("IssueClassifiedExport.6"));
				// Calendar.add moves a day such as the 31st to the end of a shorter month, so the
				// label's year and month still advance by one.
				calendar.add(Calendar.MONTH, 1);
			}
			// 「週単位」を選択した場合、
			else if (dialog.unitWeekRdi.getSelection()) {
				// In week mode the calendar is first moved to Calendar.SUNDAY, so
				// the label shows that week's Sunday. The calendar object itself changes before
				// the week is added.
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				// 日付を設定する
				outputBugCharts[i].setDate(BTSUtility.formatDate(calendar.getTime(), "M/d"));
				// 単位を設置する
				outputBugCharts[i].setUnit(Messages.getString("IssueClassifiedExport.7"));
				// Adding one week from a Sunday keeps every later label on a Sunday.
				calendar.add(Calendar.WEEK_OF_YEAR, 1);
			}
			// 「日単位」を選択した場合、
			else {
				// 日付を設定する
				outputBugCharts[i].setDate(BTSUtility.formatDate(calendar.getTime(), "M/d"));
				// 単位を設置する
				outputBugCharts[i].setUnit(Messages.getString("IssueClassifiedExport.8"));
				// Day mode advances one calendar day per row, matching the serial-day slots
				// counted in countBug.
				calendar.add(Calendar.DATE, 1);
			}
		}
		// 「累積更新状態＋グラフ」のObjectリストを返す
		return outputBugCharts;
	}

	/**
	 * 「累積更新状態＋グラフ」の項目を取得し、数を集計する。
	 */
	private void countBug() {
		// 最小日時
		minTimestamp = new Timestamp(9999999999999L);
		// 最大日時
		maxTimestamp = new Timestamp(0L);
		// 「累積更新状態＋グラフ」のラインの項目＿表示のIssueHistory(クローズを含む)を取得する
		// 「始め」または「終り」の日時を取得する
		List bugChartList = getIssueHistoryForChart();
		// 最小日時の処理
		Calendar calendarMin = Calendar.getInstance();
		// By this point getIssueHistoryForChart has narrowed minTimestamp and maxTimestamp to the
		// earliest and latest kept history times, which is why the resets above must come before
		// that call.
		calendarMin.setTimeInMillis(minTimestamp.getTime());
		// 最大日時の処理
		Calendar calendarMax = Calendar.getInstance();
		calendarMax.setTimeInMillis(maxTimestamp.getTime());
		// 最小年
		int minYear  = calendarMin.get(Calendar.YEAR);
		// 最大年
		int maxYear  = calendarMax.get(Calendar.YEAR);
		// 最小月
		int minMonth = 0;
		// 最大月
		int maxMonth  = 0;
		// 最小週
		int minWeek = 0;
		// 最大週
		int maxWeek  = 0;
		// 最小日
		int minDay = 0;
		// 最大日
		int maxDay = 0;
		
		// 必要な数
		int necessaryNum;

		// 「月単位」を選択した場合、
		if (dialog.unitMonthRdi.getSelection()) {
			// 最小月
			minMonth = calendarMin.get(Calendar.MONTH) + 1;
			// 最大月
			maxMonth  = calendarMax.get(Calendar.MONTH) + 1;
			// 必要な数の設置
			necessaryNum = (maxYear - minYear) * 12 
							+ maxMonth - minMonth + 1;
		}
		// 「週単位」を選択した場合、
		else if (dialog.unitWeekRdi.getSelection()) {
			// 最小週
			minWeek  = weekSerial(calendarMin);
			// 最大週
			maxWeek  = weekSerial(calendarMax);
			// 必要な数の設置
			necessaryNum = maxWeek - minWeek + 1;
		}
		// 「日単位」を選択した場合、
		else {
			// 最小日
			minDay  = daySerial(calendarMin);
			// 最大日
			maxDay  = daySerial(calendarMax);
			// 必要な数の設置
			necessaryNum = maxDay - minDay + 1;
		}
		// With no kept history the bounds stay at their starting extremes, and there is no period.
		if (bugChartList.isEmpty()) {
			necessaryNum = 0;
		}

		// One slot per month, week or day from the earliest to the latest kept history, both ends
		// included. For example, if min is month 11 of year Y and max is month 2 of year Y+1, that
		// gives (1)*12 + 2 - 11 + 1 = 4 slots. Weeks and days are counted on serial numbers, since a
		// year has 52 or 53 weeks and 365 or 366 days.
		updateOpenTotal = new int [necessaryNum];
		// Both arrays share one length, one entry per slot; setBugChart and createChart take the
		// slot count from updateOpenTotal.
		updateCloseTotal = new int [necessaryNum];
		// インデックス
		int j;
		// カレンダー処理
		Calendar calendar = Calendar.getInstance();
		// Every kept history lies between min and max, so the slot j computed below falls within
		// the arrays.
		for (int i = 0; i < bugChartList.size(); i++) {
			// 変更日時を取得する
			long updateDateLong = 
				((IssueHistory) bugChartList.get(i)).getUpdateDateTimestamp();
			// The slot index counts the same way as necessaryNum: 12 months per year, or serial
			// weeks or days. That keeps j inside 0..necessaryNum-1.
			calendar.setTimeInMillis(updateDateLong);
			// 変更年を取得する
			int updateYear = calendar.get(Calendar.YEAR);

			// 「月単位」を選択した場合、
			if (dialog.unitMonthRdi.getSelection()) {
				// インデックスを算出する
				j =  (updateYear - minYear) * 12 
						+ calendar.get(Calendar.MONTH) + 1 - minMonth;
			}
			// 「週単位」を選択した場合、
			else if (dialog.unitWeekRdi.getSelection()) {
				// インデックスを算出する
				j =  weekSerial(calendar) - minWeek;
			}
			// 「日単位」を選択した場合、
			else {
				// インデックスを算出する
				j =  daySerial(calendar) - minDay;
			}
			// 初期登録の履歴の場合、
			if (IssueHistory.ISSUE_INITIAL_REGIST.equals(
						((IssueHistory) bugChartList.get(i)).getUpdateAttribute())) {
				// 未対応＋対応済みバグ数を該当日以降に累積する
				for (; j < updateOpenTotal.length; j++) {
					// Counts are cumulative: a registration in slot j raises that slot and every
					// later one. With 4 slots, an issue registered in slot 0 and closed in slot 2
					// gives open [1,1,1,1], closed [0,0,1,1] and remaining [1,1,0,0].
					updateOpenTotal[j]++;
				}
			}
			// 変更日付のステータスをクローズに更新する場合、
			else {
				// クローズ済バグ数を該当日以降に累積する
				for (; j < updateOpenTotal.length; j++) {
					// Only closing histories reach this branch, since getIssueHistoryForChart
					// keeps nothing else besides registrations.
					updateCloseTotal[j]++;
				}
			}
		}
	}

	/**
	 * 日の通し番号を返す。
	 * 
	 * @param calendar カレンダー
	 * @return the serial number of the calendar's day
	 */
	private static int daySerial(Calendar calendar) {
		// JFreeChart's Day serial index grows by one per calendar day across month and year ends,
		// so the difference of two serials is a count of days.
		return (int) new Day(calendar.getTime()).getSerialIndex();
	}

	/**
	 * 週の通し番号を返す。
	 * 
	 * @param calendar カレンダー
	 * @return the serial day of the first day of the calendar's week, divided by 7
	 */
	private static int weekSerial(Calendar calendar) {
		// The subtracted term is how many days the calendar's day lies after its first day of
		// week, so the result starts from that week's first day and integer division by 7 gives
		// one number for the whole week, one more for the next. With Sunday first, a Wednesday
		// gives (4 - 1 + 7) % 7 = 3 and maps to its Sunday.
		return (daySerial(calendar)
				- (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7) / 7;
	}

	/**
	 * 「累積更新状態＋グラフ」のラインを設置する。
	 */
	private void createChart() {

		// 「累積更新状態＋グラフ」のラインの項目＿データを作成する
		Class clazz = null;
		// 「月単位」を選択した場合、
		if (dialog.unitMonthRdi.getSelection()) {
			// 「"org.jfree.data.time.Month"」クラスパスを設置する
			clazz = Month.class;
		}
		// 「週単位」を選択した場合、
		else if (dialog.unitWeekRdi.getSelection()) {
			// 「"org.jfree.data.time.Week"」クラスパスを設置する
			clazz = Week.class;
		}
		// 「日単位」を選択した場合、
		else {
			// 「"org.jfree.data.time.Day"」クラスパスを設置する
			clazz = Day.class;
		}
		
		// 「0.未対応＋1.対応済」のTimeSeriesを初期化する
		TimeSeries openTimeSeries = 
			new TimeSeries(Messages.getString("IssueClassifiedExport.0"), clazz);
		// 「2.クローズ」のTimeSeriesを初期化する
		TimeSeries closeTimeSeries = 
			new TimeSeries(Messages.getString("IssueClassifiedExport.1"), clazz);
		// 「0.未対応＋1.対応中の累積数 - 2.クローズ累積数」のTimeSeriesを初期化する
		TimeSeries remainderTimeSeries = 
			new TimeSeries(Messages.getString("IssueClassifiedExport.2"), clazz);
		// 現在の処理日時
		Calendar calendar = Calendar.getInstance();
		// Walks from the earliest history time one unit per slot, in step with the row dates of
		// setBugChart.
		calendar.setTimeInMillis(minTimestamp.getTime());
		// "最小日時"～"最大日時"まで単位ごとに設置
		for (int i = 0; i < updateOpenTotal.length; i++) {
			// RegularTimePeriod
			RegularTimePeriod timePeriod;
			// 「月単位」を選択した場合、
			if (dialog.unitMonthRdi.getSelection()) {
								
				// Month takes a 1-based month, hence the + 1 on Calendar's 0-based MONTH.
				timePeriod = new Month(
						calendar.get(Calendar.MONTH) + 1, 
						calendar.get(Calendar.YEAR));

				calendar.add(Calendar.MONTH, 1);

			}
			// 「週単位」を選択した場合、
			else if (dialog.unitWeekRdi.getSelection()) {
				// The last days of December may be in week 1 of the next year.
				timePeriod = new Week(
						calendar.get(Calendar.WEEK_OF_YEAR), 
						calendar.getWeekYear());
				// Unlike setBugChart, the calendar is not moved to Sunday here; Week builds the
				// period from the week number and week year.
				calendar.add(Calendar.WEEK_OF_YEAR, 1);
			}
			// 「日単位」を選択した場合、
			else {
				// Day takes the day, the 1-based month and the year.
				timePeriod = new Day(
						calendar.get(Calendar.DATE), 
						calendar.get(Calendar.MONTH) + 1, 
						calendar.get(Calendar.YEAR));
				calendar.add(Calendar.DATE, 1);
			}
			// 「0.未対応＋1.対応中」のTimeSeriesデータを設置する
			openTimeSeries.add(timePeriod, updateOpenTotal[i]);
			// 「2.クローズ」のTimeSeriesデータを設置する
			closeTimeSeries.add(timePeriod, updateCloseTotal[i]);
			// 「0.未対応＋1.対応中 - 2.クローズ」のTimeSeriesデータを設置する
			remainderTimeSeries.add(timePeriod, 
					updateOpenTotal[i] - updateCloseTotal[i]);
		}

		// データ作成
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		// The order in which the series are added sets the order of the legend entries: open,
		// closed, remaining.
		dataset.addSeries(openTimeSeries);
		dataset.addSeries(closeTimeSeries);
		dataset.addSeries(remainderTimeSeries);
		
		// chart作成
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
			null, // chartのタイトル
			null, //	X軸ラベル
			Messages.getString("IssueClassifiedExport.3"), // Y軸ラベル
			dataset, true, // 凡例を表示
			true, //	マウス操作による機能を表示
			false // generate URLs
		);
		chart.setBackgroundPaint(new Color(239, 238, 254));
		// This title is added after the legend, which ChartFactory places at subtitle index 0
		// because the legend flag is true; getSubtitle(0) below depends on that order.
		TextTitle subtitle = new TextTitle(Messages.getString("IssueClassifiedExport.4"));
		subtitle.setFont(new Font("SansSerif", Font.BOLD,16));
		subtitle.setHorizontalAlignment(HorizontalAlignment.CENTER);
		chart.addSubtitle(subtitle);
		XYPlot xyplot = (XYPlot)chart.getPlot();
		xyplot.setDomainGridlinesVisible(false);
		// Each point is marked, so a single day's counts show too.
		((XYLineAndShapeRenderer) xyplot.getRenderer()).setBaseShapesVisible(true);
		// createTimeSeriesChart builds a DateAxis for the domain, so the cast holds; auto tick
		// selection then chooses among the units added below.
		DateAxis dateaxis = (DateAxis)xyplot.getDomainAxis();
		TickUnits tickunits = new TickUnits();
		// 「週単位」を選択した場合、
		if (dialog.unitWeekRdi.getSelection()) {
			// Week mode offers 7-day ticks and day mode 1-day and 7-day ticks, while every mode
			// also gets 1, 3 and 6 month ticks, so month mode has monthly ticks only.
			tickunits.add(new DateTickUnit(DateTickUnit.DAY, 7, 
					new SimpleDateFormat("M/d")));
		}
		// 「日単位」を選択した場合、
		else if (dialog.unitDayRdi.getSelection()) {
			tickunits.add(new DateTickUnit(DateTickUnit.DAY, 1, 
					new SimpleDateFormat("M/d")));
			tickunits.add(new DateTickUnit(DateTickUnit.DAY, 7, 
					new SimpleDateFormat("M/d")));
		}
		tickunits.add(new DateTickUnit(DateTickUnit.MONTH, 1, 
				new SimpleDateFormat("yyyy/M")));
		tickunits.add(new DateTickUnit(DateTickUnit.MONTH, 3, 
				new SimpleDateFormat("yyyy/M")));
	    tickunits.add(new DateTickUnit(DateTickUnit.MONTH, 6, 
	    		new SimpleDateFormat("yyyy/M")));
		dateaxis.setStandardTickUnits(tickunits);
		dateaxis.setAutoTickUnitSelection(true);
		// Integer tick units keep the count axis from showing fractional values.
		NumberAxis numberaxis = (NumberAxis)xyplot.getRangeAxis();
		numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		LegendTitle legendtitle = (LegendTitle)chart.getSubtitle(0);
		legendtitle.setPosition(RectangleEdge.RIGHT);
		// グラフ画像の出力先ファイル
		File chartFile = new File(filterPath + "/bug.png");
		try {
			// The image is 1000 by 400 pixels; a write failure is only logged, and setBugChart
			// still builds its rows.
			ChartUtilities.saveChartAsPNG(chartFile, chart, 1000, 400);
		} catch (IOException e) {
			// エラーログ
			BtsPlugin.getInstance().errorlog(e);
		}
	}

	/**
	 * 「累積更新状態＋グラフ」のラインの項目＿表示のIssueHistory(クローズを含む)を取得する
	 * 
	 * @return 「累積更新状態＋グラフ」用のIssueHistoryList
	 */
	private List getIssueHistoryForChart() {
		// 返回結果
		List issueHistorys = new ArrayList();
		
		// FACADEの生成
		IssueHistoryFacade issueHistoryFacade = new IssueHistoryFacade();
		// 誤検知リストのサイズ
		for (int i = 0; i < issueList.size(); i++) {
			// 一個一個のIssueを取得する
			Issue issue = (Issue) issueList.get(i);
			// 指定する条件のIssueHistoryを取得する
			IssueHistory[] filterIssueHistories = 
				issueHistoryFacade.getByFingerPrint(
						issue.getFingerPrint(), issue.getType());
			// IssueHistory個々ごとの処理
			for (int j = 0; j < filterIssueHistories.length; j++) {
				// 変更属性を取得する
				String updateAttribute = filterIssueHistories[j].getUpdateAttribute();
				// 変更後を取得する
				String updateAfter = filterIssueHistories[j].getUpdateAfter();
				// Two kinds of history are kept: the initial registration, and a change of the
				// attribute named by message IssueClassifiedExport.5 whose new value is the closed
				// status description. Both are plain string comparisons against the stored history
				// text.
				if (IssueHistory.ISSUE_INITIAL_REGIST.equals(updateAttribute)
						|| (Messages.getString("IssueClassifiedExport.5").equals(updateAttribute)
						&& IssueStatus.CLOSED.getDescription().equals(updateAfter))) {
					// 該当IssueHistoryを追加する
					issueHistorys.add(filterIssueHistories[j]);
					// 該当時間のTimestampが取得
					Timestamp updateDateTimestamp = 
						new Timestamp(filterIssueHistories[j].getUpdateDateTimestamp());
					// 最小日時
					if (minTimestamp.compareTo(updateDateTimestamp) > 0) {
						// The bounds widen only for kept histories, so the range used by countBug
						// spans exactly the charted events.
						minTimestamp = updateDateTimestamp;
					}
					// 最大日時
					if (maxTimestamp.compareTo(updateDateTimestamp) < 0) {
						maxTimestamp = updateDateTimestamp;
					}
				}
			}
		}
		// FACDE接続解除
		issueHistoryFacade.close();
		// The list runs in issue order and then history order; the cumulative counting in countBug
		// gives the same totals in any order.
		return issueHistorys;
	}

	/**
	 * 担当者別の未対応率を計算
	 * 
	 * @param x 担当者別の未対応の数
	 * @param y 担当者別の件数
	 * @return String型の独占率
	 * @throws  Exception 計算のエラー
	 */
	private String rateCalculate(int x, int y) throws Exception {
		// 担当者別の未対応の割合を算出する。
		double rate = (x * 100.0) / y;
		// BigDecimalの生成
		BigDecimal bd = new BigDecimal(String.valueOf(rate));
		// 小数第2位以下で四捨五入
		rate = (bd.setScale(1, BigDecimal.ROUND_HALF_UP)).doubleValue();
		// String型の独占率
		return Double.toString(rate);
	}

	/**
	 * 誤検知の期限切れを判定する。
	 * 
	 * @param issue Issueオブジェクト
	 * @return 判定結果
	 */
	private boolean deadLineOver(Issue issue) {

		long nowDate = new Date().getTime();
		Calendar calendarNow = Calendar.getInstance();
		calendarNow.setTimeInMillis(nowDate);
 
		// An issue without a deadline is never overdue.
		if (issue.getDeadline() != null) {
			long deadLine = issue.getDeadlineTimestamp();
			Calendar calendarDead = Calendar.getInstance();
			calendarDead.setTimeInMillis(deadLine);

			// Only calendar dates are compared, not time of day: a deadline of today is not
			// overdue, one of yesterday is, and a deadline in an earlier year is overdue whatever
			// its day.
			if (calendarNow.get(Calendar.YEAR) > calendarDead.get(Calendar.YEAR)
				    || (calendarNow.get(Calendar.YEAR) == calendarDead.get(Calendar.YEAR)
				    && calendarNow.get(Calendar.DAY_OF_YEAR)
				    > calendarDead.get(Calendar.DAY_OF_YEAR))) {
				return true;
			}
		}
		return false;
	}
	
}
