/*
 * Bean holding an array of Chart behind a plain getter and setter.
 */
package kd.bos.monitor.jmx.chart;

public class Charts {

	private Chart[] charts;

	public Chart[] getCharts() {
		return charts;
	}

	public void setCharts(Chart[] charts) {
		this.charts = charts;
	}
}
