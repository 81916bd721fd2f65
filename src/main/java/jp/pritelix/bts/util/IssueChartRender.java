package jp.pritelix.bts.util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueAttribute;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.IssueHistoryFacade;
import jp.pritelix.bts.ui.BtsPlugin;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * 不具合の累積グラフ(bug.png)を作成する。
 * <br>
 * 渡されたIssueの履歴から、日ごとの登録(Opened)、クローズ(Closed)、残り(Remaining)の
 * 累積数を数え、JFreeChartで描いてプラグインの状態ロケーションにbug.pngとして保存する。
 * IssueChartDialogはこのファイルを表示する。
 */
public class IssueChartRender implements Logging {

	/** グラフ画像の幅 */
	private static final int WIDTH = 600;

	/** グラフ画像の高さ */
	private static final int HEIGHT = 300;

	/** グラフに描くIssueのリスト */
	private List issueList;

	/** グラフ画像の出力先 */
	private String fileName = BtsPlugin.getInstance().getStateLocation() + "/bug.png";

	/**
	 * コンストラクタ
	 * 
	 * @param issueList グラフに描くIssueのリスト
	 */
	public IssueChartRender(List issueList) {
		this.issueList = issueList;
	}

	/**
	 * グラフを作成してbug.pngに保存する。
	 * A failure to write the image is logged and reported; the old image, if any, stays.
	 */
	public void createChart() {

		// createDataset reads the history of every issue from the database, so this call does the
		// slow work.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
			Messages.getString("IssueChartRender.0"), // chartのタイトル
			null, // X軸ラベル
			Messages.getString("IssueChartRender.1"), // Y軸ラベル
			createDataset(), true, // 凡例を表示
			false, // tooltips
			false // generate URLs
		);
		chart.setBackgroundPaint(Color.WHITE);
		// createTimeSeriesChart builds an XYPlot with an XYLineAndShapeRenderer and a NumberAxis
		// for the values; the casts below rely on that.
		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setDomainGridlinesVisible(false);
		// Each point is marked, so a single day's counts show too.
		((XYLineAndShapeRenderer) xyplot.getRenderer()).setBaseShapesVisible(true);
		// The values are counts, so only integer ticks are shown.
		NumberAxis numberaxis = (NumberAxis) xyplot.getRangeAxis();
		numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		try {
			// bug.png is overwritten on every call; IssueChartDialog shows whatever file is there.
			ChartUtilities.saveChartAsPNG(new File(fileName), chart, WIDTH, HEIGHT);
		} catch (IOException e) {
			String msg = Messages.getString("IssueChartRender.5");
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}

	/**
	 * 日ごとの累積数のデータを作成する。
	 * <br>
	 * The series run day by day from the first to the last kept history, both included, in the
	 * order opened, closed, remaining. A day's value counts every kept history up to the end of
	 * that day, so the opened and closed series never go down. With no kept history the series
	 * are empty.
	 * 
	 * @return opened, closed, remainingの3系列
	 */
	TimeSeriesCollection createDataset() {

		// 登録日とクローズ日のリスト
		List openDays = new ArrayList();
		List closeDays = new ArrayList();
		collectDays(openDays, closeDays);

		TimeSeries openTimeSeries = new TimeSeries(Messages.getString("IssueChartRender.2"));
		TimeSeries closeTimeSeries = new TimeSeries(Messages.getString("IssueChartRender.3"));
		TimeSeries remainderTimeSeries = new TimeSeries(Messages.getString("IssueChartRender.4"));

		// 最初の日と最後の日
		RegularTimePeriod first = null;
		RegularTimePeriod last = null;
		// Both lists together set the range, so a day with only closings still widens it.
		List allDays = new ArrayList(openDays);
		allDays.addAll(closeDays);
		for (int i = 0; i < allDays.size(); i++) {
			Day day = (Day) allDays.get(i);
			if (first == null || day.compareTo(first) < 0) {
				first = day;
			}
			if (last == null || day.compareTo(last) > 0) {
				last = day;
			}
		}

		// 最初の日から最後の日まで一日ずつ累積数を設定する
		for (RegularTimePeriod day = first; day != null && day.compareTo(last) <= 0; day = day.next()) {
			// Each day counts both lists in full. Example: openings on days 1, 1 and 3 and a
			// closing on day 2 give opened 2, 2, 3, closed 0, 1, 1 and remaining 2, 1, 2.
			int opened = countUntil(openDays, day);
			int closed = countUntil(closeDays, day);
			openTimeSeries.add(day, opened);
			closeTimeSeries.add(day, closed);
			// Remaining can drop below zero when closings outnumber openings, as when an issue is
			// closed twice.
			remainderTimeSeries.add(day, opened - closed);
		}

		// The order of adding is the legend order.
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		dataset.addSeries(openTimeSeries);
		dataset.addSeries(closeTimeSeries);
		dataset.addSeries(remainderTimeSeries);
		return dataset;
	}

	/**
	 * 各Issueの履歴から登録日とクローズ日を集める。
	 * <br>
	 * Only two kinds of history count: the initial registration (opened), and a change of the
	 * status attribute to the closed description (closed). An issue closed twice counts twice.
	 * 
	 * @param openDays 登録日(Day)を追加するリスト
	 * @param closeDays クローズ日(Day)を追加するリスト
	 */
	private void collectDays(List openDays, List closeDays) {

		IssueHistoryFacade issueHistoryFacade = new IssueHistoryFacade();
		for (int i = 0; i < issueList.size(); i++) {
			Issue issue = (Issue) issueList.get(i);
			IssueHistory[] histories =
				issueHistoryFacade.getByFingerPrint(issue.getFingerPrint(), issue.getType());
			for (int j = 0; j < histories.length; j++) {
				String updateAttribute = histories[j].getUpdateAttribute();
				// An opening is known by the attribute alone; a closing needs the status attribute
				// and the closed description as the new value, which is the text IssueUtility
				// records for a status change.
				if (IssueHistory.ISSUE_INITIAL_REGIST.equals(updateAttribute)) {
					openDays.add(new Day(histories[j].getUpdateDate()));
				} else if (IssueAttribute.STATUS_VALUE.equals(updateAttribute)
						&& IssueStatus.CLOSED.getDescription().equals(histories[j].getUpdateAfter())) {
					closeDays.add(new Day(histories[j].getUpdateDate()));
				}
			}
		}
		// The facade is closed once, after every issue has been read.
		issueHistoryFacade.close();
	}

	/**
	 * 指定の日までの件数を数える。
	 * 
	 * @param days Dayのリスト
	 * @param day この日を含めて数える
	 * @return 件数
	 */
	private int countUntil(List days, RegularTimePeriod day) {
		int count = 0;
		for (int i = 0; i < days.size(); i++) {
			// "<= 0" makes the given day itself count.
			if (((Day) days.get(i)).compareTo(day) <= 0) {
				count++;
			}
		}
		return count;
	}
}
