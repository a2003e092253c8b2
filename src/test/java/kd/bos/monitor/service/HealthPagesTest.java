/*
 * Covers the health pages. These include a node's health with a simulated heap fault started and
 * recovered, and the cluster summary that counts instance health per application and reports a
 * node it cannot reach. Also covered are the service catalog, the load-balance view, and a second
 * server start on a port already taken. State is added through ClusterHealth, the message center's
 * node registry, the service catalog and InvokeStatistics, then removed in finally. Node health is
 * fetched through /monitor/proxy, as the cluster page links it.
 */
package kd.bos.monitor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.monitor.TestNode;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatistics;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatisticsFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.util.CoreConstants;
import kd.bos.util.JSONUtils;

class HealthPagesTest {

    /**
     * Set once in start. The cluster page's simulation links are built from this same URL, so the
     * expected links below are derived from it.
     */
    static String nodeHealth;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        nodeHealth = TestNode.url() + "/monitor0/nodehealth?proxyurl=/monitor/proxy";
    }

    static String proxied(String url) throws Exception {
        return TestNode.get("/monitor/proxy?url=" + URLEncoder.encode(url, "UTF-8")).body;
    }

    @Test
    void nodeHealthAndASimulatedFaultStartedAndRecovered() throws Exception {
        // showcanresponse=true makes the page end with the canResponse flag.
        String body = proxied(nodeHealth + "&showcanresponse=true");
        assertTrue(body.contains("/node1</h1>") && body.contains("node health  is : NORMAL<br/>") && body.endsWith("canResponse:true"), body);
        assertTrue(body.contains("<td> heap </td><td> NORMAL </td><td> used ") && body.contains("<td> threads </td><td> NORMAL </td>"), body);

        String cluster = TestNode.get("/monitor/clusternodehealth").body;
        // The cluster page must carry exactly these encoded proxy links. recover differs only by
        // recover=true.
        String start = "/monitor/proxy?url=" + URLEncoder.encode(nodeHealth + "&simulationtype=heap", "UTF-8");
        String recover = "/monitor/proxy?url=" + URLEncoder.encode(nodeHealth + "&simulationtype=heap&recover=true", "UTF-8");
        assertTrue(cluster.contains("<a href='" + start + "' target='_blank'>heap故障模拟</a>"), cluster);
        assertTrue(cluster.contains("<a href='" + recover + "' target='_blank'>heap故障恢复<br></a>"), cluster);
        try {
            assertEquals("开始故障模拟:  heap", TestNode.get(start).body);
            // While the fault is active, heap reports ERROR and canResponse turns false.
            body = proxied(nodeHealth + "&showcanresponse=true");
            assertTrue(body.contains("<td> heap </td><td> ERROR </td><td> simulated fault") && body.endsWith("canResponse:false"), body);
            // Opening the start link again reports the running simulation instead of starting
            // another.
            assertTrue(TestNode.get(start).body.contains("heap故障模拟进行中,当前状态 :<br>heap: fault simulated (ERROR)"));
        } finally {
            // Recovering in finally keeps a failed assertion from leaving the node in fault for
            // later tests.
            assertEquals("恢复故障模拟:  heap", TestNode.get(recover).body);
        }
        assertTrue(proxied(nodeHealth).contains("<td> heap </td><td> NORMAL </td>"));
    }

    @Test
    void clusterHealthByApplicationAndADownNode() throws Exception {
        // Two instances of nodetestapp, one BUSY and one ERROR, give the two 1s among the level
        // columns and 2 in the last column.
        ClusterHealth.setInstanceHealth("nodetest-a", "nodetestapp", HealthLevel.BUSY.getLevel());
        ClusterHealth.setInstanceHealth("nodetest-b", "nodetestapp", HealthLevel.ERROR.getLevel());
        NodeInfo down = new NodeInfo();
        down.setInstanceId("nodetest-down");
        down.setAppName("nodetestapp");
        down.setHostIp("127.0.0.1");
        down.setHostMonitorPort(String.valueOf(TestNode.freePort()));
        String name = "nodetest-down(127.0.0.1)";
        // The registered NodeInfo names a port where nothing listens, so the cluster page's
        // request for its health fails. That failure is reported as an error line with the node's
        // health URL.
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", CoreConstants.MONITORROOTPATH, name, JSONUtils.toString(down));
        try {
            String body = TestNode.get("/monitor/clusternodehealth").body;
            assertTrue(body.contains("<td> nodetestapp </td><td>  0 </td><td>  1 </td><td>  0 </td><td>  1 </td> <td> 2 </td>"), body);
            assertTrue(body.contains("/node1</h1>"), body);
            assertTrue(body.contains("节点堆栈请求异常:" + down.getMonitorUrl(false) + "/monitor0/nodehealth?proxyurl=/monitor/proxy"), body);
        } finally {
            // Removes the registered node by name, so later cluster pages no longer try to reach
            // it.
            ZooEventifyCenter.getClient("configUrl").delete().forPath(MonitorServerService.getRootPath() + "/" + name);
            ClusterHealth.removeInstance("nodetest-a");
            ClusterHealth.removeInstance("nodetest-b");
        }
    }

    @Test
    void serviceCatalogByTypeWithMethods() throws Exception {
        MServiceDefineMeta service = new MServiceDefineMeta();
        service.setServiceName("NodeTestService");
        service.setServiceImplClass("kd.test.NodeTestServiceImpl");
        service.addMethod("query", "/nodetest/query", "查询");
        // The catalog page groups services under the type they were registered with, here
        // nodetest-rpc.
        ServiceCatalogFactory.getCatalog().register("nodetest-rpc", service);
        try {
            String body = TestNode.get("/monitor/servicecatalog").body;
            assertTrue(body.contains("<br>nodetest-rpc</br>") && body.contains("<td> 1 </td> <td> NodeTestService </td><td> null </td><td> all </td>"), body);
            assertTrue(body.contains("<tr><td>query</td><td align=\"center\">/nodetest/query</td><td align=\"center\">查询</td></tr>"), body);
        } finally {
            // clear empties the whole catalog, not only this test's service.
            ServiceCatalogFactory.getCatalog().clear();
        }
    }

    @Test
    void loadBalanceWithTheNodeHealthOfKnownInstances() throws Exception {
        // node1 is the running node. Its NORMAL health lets the load-balance page attach its
        // health detail.
        ClusterHealth.setInstanceHealth("node1", "mservice", HealthLevel.NORMAL.getLevel());
        InvokeStatistics statistics = InvokeStatisticsFactory.getStatistics("nodetest-svc");
        statistics.update("node1", "127.0.0.1:2001", 12.5);
        // This instance has no health entry, so its line shows null in place of a level.
        statistics.update("nodetest-unknown", "127.0.0.9:2001", 3.0);
        try {
            String body = proxied(TestNode.url() + "/monitor0/lbmonitor");
            assertTrue(body.contains("<td> nodetest-svc </td><td> node1(127.0.0.1:2001) :12.5------------NORMAL  ,detail : <h1 id=")
                    && body.contains("node health  is : NORMAL"), body);
            assertTrue(body.contains("nodetest-unknown(127.0.0.9:2001) :3.0------------null<br>"), body);
        } finally {
            InvokeStatisticsFactory.remove("nodetest-svc");
            ClusterHealth.removeInstance("node1");
        }
    }

    @Test
    void startOnATakenPortFailsAndIsNotStarted() {
        // Starting must throw KDException because the port is in use, and the service must not
        // count as started.
        MonitorServerService second = new MonitorServerService(); // the same MONITOR_HTTP_PORT as the running node
        assertThrows(KDException.class, second::start);
        assertFalse(second.isStarted());
    }
}
