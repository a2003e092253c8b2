package kd.bos.monitor.jmx.chart;

public class Charts {

	private Chart[] chartsField;

	public Chart[] getCharts() {
		return chartsField;
	}

	public void setCharts(Chart[] charts) {
		this.chartsField = charts;
	}
}
