/*
 * Builds the default charts through an anonymous ChartProvider: heap memory and CPU load. New
 * Chart objects are created on every getCharts call. Each series wraps a Jmx built from an MBean
 * name, an attribute and a third value: null for CPU, and a MemoryUsage field name for heap.
 */
package kd.bos.monitor.jmx.chart;

import java.util.Arrays;
import java.util.List;

import kd.bos.util.resource.Resources;

public class ChartContents {

	private static final String HEAPMEMORYUSAGE = "HeapMemoryUsage";
	private static final String MEMORY = "java.lang:type=Memory";

	public static  ChartProvider getChartProvider() {
		return new ChartProvider() {
			
			@Override
	        public List<Chart> getCharts() {
				// The list order fixes the display order: heap first, then CPU.
				return Arrays.asList(ChartContents.createHeapChart(), ChartContents.createCpuChart());
	        }
		};
	}

	
	private static Chart createCpuChart() {
		// The OperatingSystem MXBean reports ProcessCpuLoad as a fraction, which is why the
		// PERCENT formatter is set.
		Chart chart=new Chart(Resources.getString("Cpu负载(%)", "ChartContents_0", "bos-monitor"), new Serie(new Jmx("java.lang:type=OperatingSystem", "ProcessCpuLoad", null)));
		chart.setYaxisFormatter(Chart.PERCENT);
		return chart;
	}

	private static Chart createHeapChart() {
		Serie used = new Serie("used", new Jmx(MEMORY, HEAPMEMORYUSAGE, "used"));
		Serie committed = new Serie("committed", new Jmx(MEMORY, HEAPMEMORYUSAGE, "committed"));
		Serie max = new Serie("max", new Jmx(MEMORY, HEAPMEMORYUSAGE, "max"));
		// Three lines share one chart, so the legend is switched on. The MKB1024 formatter is set
		// because the values are byte counts.
		Chart chart=new Chart(Resources.getString("堆内存", "ChartContents_1", "bos-monitor"), max, committed, used);
		chart.setShowLegend(true);
		chart.setYaxisFormatter(Chart.MKB1024);
		return chart;
	}
}
