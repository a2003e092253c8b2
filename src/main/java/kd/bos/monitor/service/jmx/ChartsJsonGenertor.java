/*
 * Builds a JSON description of charts whose series point at MBean attributes. Callers create
 * charts and series through the factory methods, which register each new object in its parent's
 * list, then configure them with the fluent with* setters. toChartsJsonStr converts the tree into
 * nested lists and maps, serialises it with JSONUtils, and wraps any IOException in a KDException.
 */
package kd.bos.monitor.service.jmx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class ChartsJsonGenertor {

	/**
	 * Charts are kept in creation order, and the JSON array keeps that order.
	 */
	private List<OneChart> chartsLs = new ArrayList<>(2);

	public OneChart createChart() {
		OneChart s = new OneChart();
		chartsLs.add(s);
		return s;
	}

	private Object toJsonObj() {

		List<Map<String, Object>> charts = new ArrayList<>(2);
		chartsLs.forEach(chart -> {
			charts.add(chart.toJsonObj());
		});

		return charts;

	}

	public String toChartsJsonStr() {

		try {
			return JSONUtils.toString(this.toJsonObj());
		} catch (IOException e) {
			throw new KDException(BosErrorCode.jSONParsing, new Object[]{e});
		}
	}

	public static class OneChart {

		private String title;

		/**
		 * Held as a String, so it is emitted as the text "false" or "true", not as a JSON boolean.
		 */
		private String showLegend = "false";

		List<Series> seriesLs = new ArrayList<>(2);

		public OneChart withTitle(String title) {
			this.title = title;
			return this;
		}

		public OneChart withShowLegend(String showLegend) {
			this.showLegend = showLegend;
			return this;
		}

		public Series createSeries() {
			Series s = new Series();
			seriesLs.add(s);
			return s;
		}

		/**
		 * Always emits title, showLegend and a series array, even when the title is null or no
		 * series exist.
		 */
		private Map<String, Object> toJsonObj() {
			Map<String, Object> m = new HashMap<>(2);
			m.put("title", title);
			m.put("showLegend", showLegend);

			List<Map<String, Object>> series = new ArrayList<>(2);
			m.put("series", series);

			seriesLs.forEach(serie -> {
				series.add(serie.toJsonObj());
			});

			return m;
		}

	}

	public static class Series {

		private String label;

		private String beanName;

		/**
		 * Used whenever withBeanAttribute is not called, so a series reads the MBean's Value
		 * attribute by default.
		 */
		private String beanAttribute = "Value";

		private String beanPath;

		public Series withLable(String label) {
			this.label = label;
			return this;
		}

		public Series withBeanName(String beanName) {
			this.beanName = beanName;
			return this;
		}

		public Series withBeanAttribute(String beanAttribute) {
			this.beanAttribute = beanAttribute;
			return this;
		}

		public Series withBeanPath(String beanPath) {
			this.beanPath = beanPath;
			return this;
		}

		/**
		 * Produces label plus an mbean object of name and attribute, for example
		 * {"label":"tps","mbean":{"name":...,"attribute":"Value"}}.
		 */
		private Map<String, Object> toJsonObj() {
			Map<String, Object> m = new HashMap<>(2);
			m.put("label", label);

			Map<String, String> mbeanMap = new HashMap<>(4);
			m.put("mbean", mbeanMap);

			mbeanMap.put("name", beanName);
			mbeanMap.put("attribute", beanAttribute);
			// The path key is left out when unset, while name and attribute are always written,
			// even as null.
			if (beanPath != null) {
				mbeanMap.put("path", beanPath);
			}

			return m;
		}

	}
}
