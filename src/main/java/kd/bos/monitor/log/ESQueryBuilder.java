/*
 * Builds an Elasticsearch query body by filling placeholders in a JSON template that is loaded
 * once when the class initializes. build is the entry point: it inserts wildcard clauses from the
 * keyword helper, a formatted time range, term filters from the filter helper, and the paging size
 * and offset. Both helpers pass user values through escapeJson before embedding them in JSON
 * string literals.
 */
package kd.bos.monitor.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.StringUtils;

public class ESQueryBuilder {

    private static final String TEMPLATE = loadTemplate();

    static String loadTemplate(){
        return TemplateUtil.loadTemplate("/bos-monitor/log/esqueryjson.template");
    }

    public static String build(String[] keywords, String[] keywordFields, Map<String, String> filters,
                               Date startTime, Date endTime, int size, int from) {

        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Z writes
        // the offset without a colon, such as +0800.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");

        String keywordJson = createKeywordJson(keywords, keywordFields);

        String result = TEMPLATE.replace("{{messages}}", keywordJson);
        String startTimeStr = sdf.format(startTime);
        String endTimeStr = sdf.format(endTime);
        result = result.replace("{{startTime}}", startTimeStr);
        result = result.replace("{{endTime}}", endTimeStr);
        StringBuilder sb = new StringBuilder();
        // Each filter fragment begins with a comma, and with no filters the placeholder becomes an
        // empty string.
        createFilterJson(filters, sb);
        result = result.replace("{{filters}}", sb.toString());
        result = result.replace("{{size}}", String.valueOf(size));
        result = result.replace("{{from}}", String.valueOf(from));

        return result;
    }

    private static void createFilterJson(Map<String, String> filters, StringBuilder sb) {
        if (filters != null) {
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                if(!StringUtils.isEmpty(entry.getValue())) {
                    // Null or empty values are skipped; for example, level=ERROR yields
                    // ,{"term":{"level.keyword":"ERROR"}}.
                    sb.append(String.format(",{\"term\":{\"%s\":\"%s\"}}", entry.getKey() + ".keyword", escapeJson(entry.getValue())));
                }
            }
        }
    }

    private static String createKeywordJson(String[] keywords, String[] keywordFields) {
        // If either array is missing or empty, no keyword clauses are produced.
        if (keywords == null || keywords.length == 0 || keywordFields == null || keywordFields.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        // Each keyword is matched against every field, so 2 keywords and 3 fields give 6 wildcard
        // clauses.
        for (String keyword : keywords) {

            for (String field : keywordFields) {
                sb.append(String.format("{\"wildcard\": {\"%s\": \"*%s*\"}}", field + ".keyword", escapeJson(keyword))).append(',');
            }

        }
        String json = sb.toString();
        // Drops the comma left after the last clause.
        if(json.endsWith(","))
            json = json.substring(0,json.length()-1);
        return json;
    }

    // Escapes a value so it can be placed inside a JSON string literal.
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


}
