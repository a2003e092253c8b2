/*
 * Renders a labelled HTML select from alternating value and text entries. The option whose value
 * equals selected is marked, and the label, name, values and texts are all HTML-escaped.
 */
package kd.bos.monitor.log.htmlcomponent;

/**
 * 带标签的下拉框, valueTexts为 值,文本,值,文本...
 */
public class OptionsBuilder {

	private final String label;
	private final String name;
	private final String selected;
	private final String[] valueTexts;

	public OptionsBuilder(String label, String name, String selected, String[] valueTexts) {
		this.label = label;
		this.name = name;
		this.selected = selected;
		this.valueTexts = valueTexts;
	}

	public String render() {
		StringBuilder sb = new StringBuilder();
		sb.append("<label>").append(escapeHtml(label)).append("</label><select name=\"").append(escapeHtml(name)).append("\">");
		// Entries are read two at a time, so an odd trailing value without its text is dropped:
		// {a,A,b} gives one option.
		for (int i = 0; i + 1 < valueTexts.length; i += 2) {
			sb.append("<option value=\"").append(escapeHtml(valueTexts[i])).append('"');
			// The match is exact and case-sensitive. A null selected marks nothing, but a null
			// value in the array throws.
			if (valueTexts[i].equals(selected)) {
				sb.append(" selected=\"selected\"");
			}
			sb.append('>').append(escapeHtml(valueTexts[i + 1])).append("</option>");
		}
		return sb.append("</select>").toString();
	}

	private static String escapeHtml(String value) {
		// & is replaced first, so the entities added by the later replacements aren't escaped a
		// second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
