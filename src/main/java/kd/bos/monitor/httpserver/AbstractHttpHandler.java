/*
 * Base for monitor HTTP endpoints: handle sends every request through Auther's login check and
 * then its permission check before passing it to the subclass's handle0. Unauthenticated requests
 * are redirected to a login page under the path's "monitor" segment, and unpermitted ones get a
 * JSON error body. Subclasses read query parameters through getParams, which HTML-escapes each
 * value. They send bodies with writeJson, writeHtml or sendError.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.auth.Auther;
import kd.bos.monitor.util.ExchangeUtils;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;

public abstract class AbstractHttpHandler implements HttpHandler {

    /**
     * Read once per class load; "new" (the default, any case) sends logins to eye/, any other
     * value to login.
     */
    private final static String MONITORVERSION = System.getProperty("monitor.version", "new");

    @Override
    public void handle(final HttpExchange exchange) throws IOException {

        // Authentication is tested first, so an anonymous request is redirected and never reaches
        // the permission check.
        if (!checkAuth(exchange)) {
            redirectToLogin(exchange);
        }else if(!checkPermission(exchange)){
            writeNoPermission(exchange);
        } else {
            handle0(exchange);
        }

    }

    private void writeNoPermission(final HttpExchange exchange) throws IOException {
        // Body is {"code":50009,"msg":"No permission"}, sent through writeJson, which closes the
        // exchange.
        final HashMap<Object, Object> map = new HashMap<>(2);
        map.put("code", 50009);
        map.put("msg", "No permission");
        final String json = JSONUtils.toString(map);
        writeJson(json, exchange);
    }

    private void redirectToLogin(final HttpExchange exchange) throws IOException {

        // Keeps the raw path up to and including "monitor" (plus a trailing slash if the path ends
        // with one), then appends the suffix. Example: "/ctx/monitor/eye/x" gives "/ctx/monitor",
        // then "/ctx/monitor/eye/". "/monitor/trace/" gives "/monitor/", then "/monitor/eye/".
        String url = exchange.getRequestURI().getRawPath();
        final int monitor = url.indexOf("monitor");
        final int length = "monitor".length();
        if (url.endsWith("/")) {
            url = url.substring(0, monitor + 1 + length);
        } else {
            url = url.substring(0, monitor + length);
        }
        final String suffix;
        if ("new".equalsIgnoreCase(MONITORVERSION)) {
            suffix = "eye/";
        } else {
            suffix = "login";
        }

        if (url.endsWith("/")) {
            url += suffix;
        } else {
            url += ("/" + suffix);
        }

        ExchangeUtils.redirect(exchange, url);
    }

    private boolean checkAuth(final HttpExchange exchange) {
        return Auther.check(exchange);
    }

    private boolean checkPermission(final HttpExchange exchange) {
        return Auther.checkPermission(exchange);
    }

    protected abstract void handle0(HttpExchange exchange) throws IOException;

    protected Map<String, String> getParams(final HttpExchange exchange, final boolean rawQuery) {
        final URI uri = exchange.getRequestURI();
        // rawQuery true keeps percent-encoding in the values; false parses the decoded query.
        final String query = rawQuery ? uri.getRawQuery() : uri.getQuery();
        final Map<String, String> params = UriQuery.toMap(query);
        // Each value is overwritten under its own key with its escaped form, so keys are
        // unchanged.
        for (final Map.Entry<String, String> param : params.entrySet()) {
            params.put(param.getKey(), cleanXSSParam(param.getValue()));
        }
        return params;
    }

    /**
     * Escapes double quote, single quote, < and >; "&" is left alone. Example: a"<b> becomes
     * a&quot;&lt;b&gt;.
     */
    protected String cleanXSSParam(final String value) {
        String cleanValue = value;
        cleanValue = cleanValue.replaceAll("\"", "&quot;");
        cleanValue = cleanValue.replaceAll("'", "&#39;");
        cleanValue = cleanValue.replaceAll("<", "&lt;");
        cleanValue = cleanValue.replaceAll(">", "&gt;");
        return cleanValue;
    }

    /**
     * Matches only the exact lowercase tags <script> and </script>; other tags or attributes pass
     * through unchanged.
     */
    protected String cleanXSSResponse(final String value) {
        String cleanValue = value;
        cleanValue = cleanValue.replaceAll("<script>", "&lt;script&gt;").replaceAll("</script>",
                "&lt;/script&gt;");
        return cleanValue;
    }

    protected void writeJson(final String json, final HttpExchange exchange) throws IOException {
        final byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        // Sends status 202 with the exact byte length, then closes the exchange, so nothing more
        // may be written after this call.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** 错误状态与文本; 由调用方关闭exchange */
    protected void sendError(final int code, final String text, final HttpExchange exchange) throws IOException {
        final byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    protected void writeHtml(final String html, final HttpExchange exchange) throws IOException {
        // Same sequence as writeJson but with an HTML content type; it also closes the exchange.
        final byte[] bytes = html.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
