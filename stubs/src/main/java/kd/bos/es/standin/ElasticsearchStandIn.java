// Stand-in for an Elasticsearch 5.x node (no registry serves Elasticsearch): an HTTP server that keeps the documents
// sent to it (POST <index>/_bulk or _bulk, PUT/POST <index>/_doc[/<id>]) in memory and answers
// [<index>/]_search by evaluating the query bos-monitor's esqueryjson.template builds (bool must / filter / should
// of term, wildcard, range; sort, size, from; hit total) over them, and _nodes/stats with the live counts of its own
// bulk thread pool, which runs each _bulk. Start: java kd.bos.es.standin.ElasticsearchStandIn <port>
package kd.bos.es.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ElasticsearchStandIn implements HttpHandler {
    private final String nodeId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private final String ip;
    private final List<JSONObject> docs = new CopyOnWriteArrayList<>();
    private final AtomicLong rejected = new AtomicLong();
    private final ThreadPoolExecutor bulkPool = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(50), (r, pool) -> {
                rejected.incrementAndGet();
                throw new RejectedExecutionException("bulk queue is full");
            });

    public ElasticsearchStandIn(String ip) {
        this.ip = ip;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ElasticsearchStandIn("127.0.0.1:" + port));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] p = path.substring(1).split("/");
        String last = p[p.length - 1];
        int code = 200;
        Object answer;
        try {
            String body = read(exchange.getRequestBody());
            if ("_bulk".equals(last)) {
                answer = bulkPool.submit(() -> bulk(p.length > 1 ? p[0] : null, body)).get();
            } else if (p.length > 1 && "_doc".equals(p[1])) {
                answer = index(p[0], p.length > 2 ? p[2] : null, JSON.parseObject(body));
            } else if ("_search".equals(last)) {
                answer = search(p.length > 1 ? p[0] : "*", body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else if ("/_nodes/stats".equals(path)) {
                answer = stats();
            } else {
                code = 404;
                answer = new JSONObject().fluentPut("error", "no handler found for uri [" + path + "]");
            }
        } catch (Exception e) {
            code = e instanceof RejectedExecutionException ? 429 : 400;
            answer = new JSONObject().fluentPut("error", String.valueOf(e)).fluentPut("status", code);
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject bulk(String defaultIndex, String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        // This stub pairs every action line with the next line as its document and indexes it,
        // whatever the op. In Elasticsearch a delete has no source line and an update's line holds
        // a doc to merge.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            JSONObject action = JSON.parseObject(lines[i]);
            String op = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(op);
            String index = meta.containsKey("_index") ? meta.getString("_index") : defaultIndex;
            items.add(new JSONObject().fluentPut(op, index(index, meta.getString("_id"), JSON.parseObject(lines[i + 1]))));
        }
        // errors is always false here, and a failing line makes the whole request answer 400.
        // Elasticsearch instead reports each failed item and sets errors to true.
        return new JSONObject().fluentPut("errors", false).fluentPut("items", items);
    }

    private JSONObject index(String index, String id, JSONObject source) {
        String docId = id == null ? UUID.randomUUID().toString() : id;
        docs.removeIf(d -> index.equals(d.getString("_index")) && docId.equals(d.getString("_id")));
        docs.add(new JSONObject().fluentPut("_index", index).fluentPut("_type", "doc").fluentPut("_id", docId)
                .fluentPut("_source", source));
        // Always "created" with 201 here, even when an existing id is replaced. Elasticsearch
        // answers "updated" with 200 in that case.
        return new JSONObject().fluentPut("_index", index).fluentPut("_id", docId).fluentPut("result", "created").fluentPut("status", 201);
    }

    private JSONObject search(String indexPattern, JSONObject q) {
        JSONObject query = q.getJSONObject("query");
        // The index part is matched as one glob, so a comma-separated list of indices matches
        // nothing here. Elasticsearch searches each listed index.
        List<JSONObject> hits = docs.stream()
                .filter(d -> "_all".equals(indexPattern) || glob(indexPattern, d.getString("_index")))
                .filter(d -> query == null || matches(query, d.getJSONObject("_source")))
                .collect(Collectors.toList());
        JSONArray sort = q.getJSONArray("sort");
        if (sort != null && !sort.isEmpty()) {
            JSONObject by = sort.getJSONObject(0);
            // Only the first sort entry is used, and values are compared as dates. Elasticsearch
            // sorts by each entry in turn, using each field's own type.
            String field = by.keySet().iterator().next();
            Comparator<JSONObject> c = Comparator.comparing(d -> d.getJSONObject("_source").getDate(field),
                    Comparator.nullsLast(Comparator.<Date>naturalOrder()));
            hits.sort("desc".equals(by.getJSONObject(field).getString("order")) ? c.reversed() : c);
        }
        int from = q.getIntValue("from");
        int size = q.containsKey("size") ? q.getIntValue("size") : 10;
        List<JSONObject> page = hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()));
        JSONObject result = new JSONObject().fluentPut("total", hits.size()).fluentPut("hits", page);
        return new JSONObject().fluentPut("timed_out", false).fluentPut("hits", result);
    }

    private boolean matches(JSONObject clause, JSONObject source) {
        String type = clause.keySet().iterator().next();
        JSONObject arg = clause.getJSONObject(type);
        String key = arg.keySet().isEmpty() ? null : arg.keySet().iterator().next();
        String field = key != null && key.endsWith(".keyword") ? key.substring(0, key.length() - 8) : key;
        switch (type) {
            case "match_all":
                return true;
            // must_not is ignored in this stub, whereas Elasticsearch excludes documents matching
            // it.
            case "bool":
                JSONArray must = new JSONArray();
                must.addAll(arg.containsKey("must") ? arg.getJSONArray("must") : new JSONArray());
                must.addAll(arg.containsKey("filter") ? arg.getJSONArray("filter") : new JSONArray());
                JSONArray should = arg.containsKey("should") ? arg.getJSONArray("should") : new JSONArray();
                // as in Elasticsearch, should clauses are only required when there is no must / filter clause
                return must.stream().allMatch(m -> matches((JSONObject) m, source))
                        && (should.isEmpty() || !must.isEmpty() || should.stream().anyMatch(s -> matches((JSONObject) s, source)));
            case "term":
                return source.containsKey(field) && arg.getString(key).equals(source.getString(field));
            case "wildcard":
                return glob(arg.getString(key), source.getString(field));
            case "range":
                Date value = source.getDate(field);
                JSONObject bounds = arg.getJSONObject(key);
                // Only gte and lte are read, and only as dates. Elasticsearch also takes gt and
                // lt, and ranges over numbers and strings.
                return value != null && (!bounds.containsKey("gte") || !value.before(bounds.getDate("gte")))
                        && (!bounds.containsKey("lte") || !value.after(bounds.getDate("lte")));
            default:
                throw new IllegalArgumentException("no [query] registered for [" + type + "]");
        }
    }

    /** Elasticsearch's wildcard: '*' any characters, '?' one. */
    private static boolean glob(String pattern, String value) {
        if (value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private JSONObject stats() {
        JSONObject bulk = new JSONObject().fluentPut("threads", bulkPool.getPoolSize())
                .fluentPut("queue", bulkPool.getQueue().size()).fluentPut("active", bulkPool.getActiveCount())
                .fluentPut("rejected", rejected.get()).fluentPut("largest", bulkPool.getLargestPoolSize())
                .fluentPut("completed", bulkPool.getCompletedTaskCount());
        JSONObject node = new JSONObject().fluentPut("name", nodeId.substring(0, 7)).fluentPut("host", ip.split(":")[0])
                .fluentPut("ip", ip).fluentPut("thread_pool", new JSONObject().fluentPut("bulk", bulk));
        return new JSONObject().fluentPut("_nodes", new JSONObject().fluentPut("total", 1).fluentPut("successful", 1).fluentPut("failed", 0))
                .fluentPut("cluster_name", "elasticsearch").fluentPut("nodes", new JSONObject().fluentPut(nodeId, node));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
