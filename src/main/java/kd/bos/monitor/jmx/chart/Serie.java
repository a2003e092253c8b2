/*
 * Pairs an optional legend label with the Jmx source of one plotted line, and serialises itself
 * through JSONUtils.
 */
package kd.bos.monitor.jmx.chart;

import java.io.IOException;

import kd.bos.util.JSONUtils;

import org.json.simple.JSONAware;

public class Serie implements JSONAware{

	private String label;
	private Jmx mbean;

	public Serie()
	{
	}

	/**
	 * Used for single-line charts such as CPU load, where the label stays null.
	 */
	public Serie(Jmx mbean) {
		this.mbean = mbean;
	}

	public Serie(String label, Jmx mbean) {
		this.label = label;
		this.mbean = mbean;
	}

	public String getLabel() {
		return label;
	}

	public Jmx getMbean() {
		return mbean;
	}

	@Override
	public String toJSONString() {
		// A serialisation IOException yields an empty string.
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			return "";
		}
	}
}
