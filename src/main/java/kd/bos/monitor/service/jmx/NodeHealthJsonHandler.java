package kd.bos.monitor.service.jmx;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.mservice.monitor.healthmanage.inspect.TpsMetric;

/**
 * 返回节点TPS数据
 */
public class NodeHealthJsonHandler extends AbstractHttpHandler {

    /**
     * Handles the given request and generates an appropriate response. See
     * {@link HttpExchange} for a description of the steps involved in handling
     * an exchange.
     *
     * @param exchange the exchange containing the request from the client and used to
     *                 send the response
     * @throws IOException        if an I/O error occurs
     * @throws NullPointerException if exchange is <code>null</code>
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // The body is built first because sendResponseHeaders needs its exact byte length.
        byte[] response = getJson();
        exchange.getResponseHeaders().set("Content-Type",
                "application/json; charset=UTF-8");
        // A positive length fixes the body size, so exactly response.length bytes must be written
        // before close.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }



    /**
     * Builds one overview chart with a series per rpc key, then one chart per key with its tps and
     * health-level series.
     */
    private byte[] getJson() throws IOException {

        ChartsJsonGenertor genertor = new ChartsJsonGenertor();
        ChartsJsonGenertor.OneChart ochart =  genertor.createChart();
        ochart.withTitle(BosRes.get("bos-monitor", "NodeHealthJsonHandler_5", "RPC转发TPS"))
                .withShowLegend("true");
        String metricType = "rpc"; /**只取rpc*/
        Set<String> metricKeys = TpsMetric.getInstance().getAllMetricKeys(metricType);
        metricKeys.forEach(key->{
            // The prefix is cut by length only, without checking it. For example,
            // "kd.metrics.mservice.nodetps.rpc--abc" gives "abc", and a key shorter than the
            // prefix throws.
            String keyTitle = key.substring(("kd.metrics.mservice.nodetps." + metricType + "--").length());
            ChartsJsonGenertor.Series series = ochart.createSeries();
            series.withLable("tps-" + keyTitle);
            series.withBeanName("kd.metrics:type=gauges,name=" + key);

            ChartsJsonGenertor.OneChart instanceChart = genertor.createChart();
            instanceChart.withTitle(BosRes.get("bos-monitor", "NodeHealthJsonHandler_3", "节点TPS(") + metricType + ") " + keyTitle);
            instanceChart.createSeries().withLable("tps")
                    .withBeanName("kd.metrics:type=gauges,name=" + key);
            instanceChart.createSeries().withLable(BosRes.get("bos-monitor", "NodeHealthJsonHandler_4", "健康等级")).
                    withBeanName("kd.metrics:type=gauges,name=" + key.replaceAll("nodetps", "nodeChealth"));

        });
        // UTF-8 encoding matches the charset declared in Content-Type.
        return genertor.toChartsJsonStr().getBytes("UTF-8");
    }

}
