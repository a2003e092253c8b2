/*
 * Lists one vhost's queues page by page through GET /api/queues/{vhost}, sending page, page size,
 * a name filter and an optional sort. The reply is normalized into one paged object with
 * item_count, total_count, page_count, page_size and items. process replaces the base flow: for
 * each key from getServerKeys it requires that system property to be set and reads settings from
 * ConfigPicker. It then rejects missing settings and wraps failures in a KDException. buildJson
 * accepts a plain array, a paged object or an error object and returns the paged shape for each.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.ConfigPicker;
import kd.bos.monitor.mq.rabbit.RabbitRestTool;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueuesAction;

@Action(value = RabbitmqQueuesAction.class)
public class RabbitmqQueuesActionProcessor extends AbstractRabbitmqActionProcessor {

    /**
     * Output field names shared by the three reply shapes that buildJson handles.
     */
    private static final String VHOST = "vhost";
    private static final String STATE = "state";
    private static final String ITEM_COUNT = "item_count";
    private static final String TOTAL_COUNT = "total_count";
    private static final String PAGE_COUNT = "page_count";
    private static final String PAGE_SIZE = "page_size";
    private static final String ITEMS = "items";

    @Override
    public String process(RabbitmqAction mqAction) {
        // Holds the result of the last key processed. The set from getServerKeys holds only
        // "mq.server", so the loop runs once and this is never left null.
        String result = null;
        Set<String> serverKeys = getServerKeys();
        if (!serverKeys.isEmpty()) {
            for (String serverKey : serverKeys) {
                String serverInfo = System.getProperty(serverKey);
                // The property only has to be present. If it is missing, processing aborts with an
                // mqServerConfiguration error before any request is made.
                if (serverInfo == null) {
                    throw new KDException(BosErrorCode.mqServerConfiguration,
                            new Object[] {"rabbit server not config for " + serverKey});
                }
                ConfigPicker cp = new ConfigPicker();
                try {
                    // Each setting is checked for null so a missing one fails with a named
                    // message. Unlike in the base class, port parsing is inside the try here. That
                    // check, a bad port, or any REST or parsing failure is rethrown as a
                    // KDException with the rabbitmqConfiguration code and the original message.
                    String host = Objects.requireNonNull(cp.getHost(), "host can't be empty.");
                    String user = Objects.requireNonNull(cp.getUser(), "user can't be empty.");
                    String password = Objects.requireNonNull(cp.getPassword(), "password can't be empty.");
                    int webPort = Integer.parseInt(Objects.requireNonNull(cp.getWebPort(), "web port can't be empty."));
                    String response = RabbitRestTool.getRestfulResult(host, webPort, getApi(mqAction),
                            user, password);
                    result = buildJson(response);
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.rabbitmqConfiguration,
                            new Object[] {e.getMessage()});
                }
            }
        }
        return result;
    }

    /**
     * Returns a new set holding only "mq.server", the system property that must be defined.
     */
    private Set<String> getServerKeys() {
        Set<String> serverKeys = new HashSet<>();
        serverKeys.add("mq.server");
        return serverKeys;
    }

    @Override
    String getApi(RabbitmqAction mqAction) {
        RabbitmqQueuesAction action = (RabbitmqQueuesAction) mqAction;
        // Builds the query from the action's defaulted values and encodes each one. For example,
        // vhost "/", page "2", size "50", an empty name and sort "name" with an empty asc give
        // /api/queues/%2F?page=2&page_size=50&name=&sort=name&sort_reverse=true.
        String api = "/api/queues/" + encodeComponent(action.getVhost())
                + "?page=" + encodeComponent(action.getPage())
                + "&page_size=" + encodeComponent(action.getPageSize())
                + "&name=" + encodeComponent(action.getName());
        // Only an asc value of exactly "asc" gives sort_reverse=false; an empty or any other value
        // gives true.
        String sortReverse="asc".equals(action.getAsc())?"false":"true";
                // When the sort field is empty, neither sort nor sort_reverse is appended.
                if (!"".equals(action.getSort())) {
                    api = api + "&sort=" + encodeComponent(action.getSort())
                            + "&sort_reverse=" + sortReverse;
                }
        return api;
    }

    /**
     * Encodes a value as one path or query component. A literal plus is protected as %2B so
     * decoding keeps it. A malformed escape, such as a trailing "%", makes decoding fail, and the
     * raw text is used instead. Spaces produced by form encoding are rewritten as %20. A null
     * value is encoded as the text "null".
     */
    private static String encodeComponent(String value) {
        String text = String.valueOf(value);
        try {
            String decoded;
            try {
                decoded = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException e) {
                decoded = text;
            }
            String encoded = URLEncoder.encode(decoded, "UTF-8").replace("+", "%20");
            // A bare "." or ".." is escaped to %2E or %2E%2E so it cannot form a dot segment in
            // the path.
            return (".".equals(encoded) || "..".equals(encoded)) ? encoded.replace(".", "%2E") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    String buildJson(String result) {

        // The reply is trimmed so that leading whitespace does not hide the opening bracket from
        // the shape test.
        result = result.trim();

        // the response is either a plain array, a paged object or an error object
        boolean isArray = result.startsWith("[");
        if (isArray) {
            JSONArray itemsArray = JSONObject.parseArray(result);
            JSONArray nArray = new JSONArray();
            for (int i = 0; i < itemsArray.size(); i++) {
                // Each queue keeps its name, vhost and state. Its messages, messages_ready and
                // messages_unacknowledged become total, ready and unacknowledged, all as strings.
                JSONObject queueitem = (JSONObject) itemsArray.get(i);
                String total = queueitem.getString("messages");
                String messages_ready = queueitem.getString("messages_ready");
                String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
                String vhost = queueitem.getString("vhost");
                String name = queueitem.getString("name");
                String state = queueitem.getString(STATE);
                JSONObject nitem = new JSONObject();
                nitem.put("name", name);
                nitem.put("total", total);
                nitem.put("ready", messages_ready);
                nitem.put("unacknowledged", messages_unacknowledged);
                nitem.put(VHOST, vhost);
                nitem.put(STATE, state);
                nArray.add(nitem);

            }
            // A plain array carries no paging data, so it is wrapped as a single page. item_count
            // and total_count are both the queue count, and page_count and page_size are fixed at
            // 1; for example, 3 queues give 3, 3, 1, 1.
            JSONObject nobject = new JSONObject();
            nobject.put(ITEM_COUNT, nArray.size());
            nobject.put(TOTAL_COUNT, nArray.size());
            nobject.put(PAGE_COUNT, 1);
            nobject.put(PAGE_SIZE, 1);
            nobject.put(ITEMS, nArray);
            return nobject.toJSONString();
        } else {
            JSONObject sobject = JSONObject.parseObject(result);
            // An object with an error key becomes an empty page with zero counts, so the caller
            // gets the paged shape instead of the error.
            if (sobject.containsKey("error")) {
                JSONObject nobject = new JSONObject();
                nobject.put(ITEM_COUNT, 0);
                nobject.put(TOTAL_COUNT, 0);
                nobject.put(PAGE_COUNT, 1);
                nobject.put(PAGE_SIZE, 1);
                JSONArray nArray = new JSONArray();
                nobject.put(ITEMS, nArray);
                return nobject.toJSONString();
            } else {
                // The server's paging counts are copied as strings, whereas the other two branches
                // write numbers.
                String item_count = sobject.getString("item_count");
                String total_count = sobject.getString("total_count");
                String page_count = sobject.getString("page_count");
                String page_size = sobject.getString("page_size");
                JSONArray itemsArray = sobject.getJSONArray(ITEMS);
                JSONObject nobject = new JSONObject();
                nobject.put(ITEM_COUNT, item_count);
                nobject.put(TOTAL_COUNT, total_count);
                nobject.put(PAGE_COUNT, page_count);
                nobject.put(PAGE_SIZE, page_size);
                JSONArray nArray = new JSONArray();
                // Items are reduced with the same field mapping as the array branch.
                for (int i = 0; i < itemsArray.size(); i++) {
                    JSONObject queueitem = (JSONObject) itemsArray.get(i);
                    String total = queueitem.getString("messages");
                    String messages_ready = queueitem.getString("messages_ready");
                    String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
                    String vhost = queueitem.getString("vhost");
                    String name = queueitem.getString("name");
                    String state = queueitem.getString(STATE);
                    JSONObject nitem = new JSONObject();
                    nitem.put("name", name);
                    nitem.put("total", total);
                    nitem.put("ready", messages_ready);
                    nitem.put("unacknowledged", messages_unacknowledged);
                    nitem.put(VHOST, vhost);
                    nitem.put(STATE, state);
                    nArray.add(nitem);
                }
                nobject.put(ITEMS, nArray);
                return nobject.toJSONString();

            }
        }
    }
}
