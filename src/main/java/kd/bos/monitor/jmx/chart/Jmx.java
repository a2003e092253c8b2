/*
 * Holds one MBean attribute a chart series reads: a name, an attribute and a path, set through the
 * constructor or the setters. No value is checked, and null is kept as given.
 */
package kd.bos.monitor.jmx.chart;

/**
 * 图表序列读取的MBean属性
 */
public class Jmx {

	private String name;
	private String attribute;
	private String path;

	public Jmx() {
	}

	public Jmx(String name, String attribute, String path) {
		this.name = name;
		this.attribute = attribute;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
