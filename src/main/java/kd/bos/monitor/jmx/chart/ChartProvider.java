/*
 * Supplies the list of charts to display. ChartContents returns one anonymous implementation.
 */
package kd.bos.monitor.jmx.chart;

import java.util.List;

public interface ChartProvider {
	
	List<Chart> getCharts();
}
