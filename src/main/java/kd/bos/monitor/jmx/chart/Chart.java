/*
 * Describes one monitor chart as a bean: a title, the Serie array it plots, a chart type, a y-axis
 * formatter name and a legend flag. toJSONString hands the whole bean to JSONUtils.toString.
 */
package kd.bos.monitor.jmx.chart;

import java.io.IOException;

import kd.bos.util.JSONUtils;

import org.json.simple.JSONAware;

public class Chart implements JSONAware{

	/**
	 * These are formatter names for setYaxisFormatter. ChartContents uses PERCENT for CPU load and
	 * MKB1024 for heap bytes.
	 */
	public static final String PERCENT = "percent";
	public static final String MKB1024="mkb1024";
	public static final String MKB1000="mkb1000";
	private String chartType;
	private String title;
	private String yaxisFormatter=null;
	private boolean showLegend=false;

	private Serie[] series;

	public Chart()
	{
	}
	
	/**
	 * The series keep the varargs order, for example max, committed, used in the heap chart.
	 */
	public Chart(String title,Serie ... series){
		this.title=title;
		this.series=series;
	}

	public String getTitle() {
		return title;
	}

	public Serie[] getSeries() {
		return series;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getYaxisFormatter() {
		return yaxisFormatter;
	}

	public void setYaxisFormatter(String yaxisFormatter) {
		this.yaxisFormatter = yaxisFormatter;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	@Override
	public String toJSONString() {
		// A serialisation IOException yields an empty string instead of propagating.
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			return "";
		}
	}
}
