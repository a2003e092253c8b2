/*
 * Checks the monitor's thread-dump pages against a small cluster built once for all tests. The
 * cluster is this JVM as node1 with long-lived request threads, a second JVM started as thread2
 * with its own request and worker threads, and a registration for a node whose port nothing
 * listens on. Each test fetches a page through get(), follows links out of it with link(), and
 * checks its text with contains and assertOrder. The threads list and the child process are shared
 * static state that stop() tears down after all tests.
 */
package kd.bos.monitor.thread;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.lifecycle.ServiceLauncher;
import kd.bos.monitor.TestNode;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.util.CoreConstants;
import kd.bos.util.JSONUtils;

/**
 * The thread pages on a cluster of this node (node1), a node in its own JVM (thread2, app rpcapp, serving the
 * call of node1's request tx1) and a node that is down.
 */
class ThreadPagesTest {

    /**
     * Keys of the two registrations under the monitor root path; stop() deletes both by these
     * names.
     */
    private static final String DOWN = "down(127.0.0.3)", OTHER = "thread2(127.0.0.1)";
    /**
     * The child JVM, its monitor base URL and the port given to the down node, kept for stop() and
     * for the assertions.
     */
    private static Process other;
    private static String otherUrl, downPort;
    /**
     * Request threads started in cluster() and interrupted in stop(); a test that starts its own
     * threads stops them itself.
     */
    private static final List<Thread> threads = new ArrayList<>();

    @BeforeAll
    static void cluster() throws Exception {
        TestNode.start();
        long now = System.currentTimeMillis();
        threads.add(RequestThreads.start("RpcRequest-81/time:" + (now - 60000) + "/traceId:tx1/userName:alice",
                "remoteUrl", "/127.0.0.1:28888", "sql", "select 1"));
        int port = TestNode.freePort();
        otherUrl = "http://127.0.0.1:" + port;
        // The child runs with this JVM's java binary and class path, and takes over the four
        // properties below so it reads the same configuration values.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path")));
        for (String key : new String[] {"configUrl", "clusterName", "monitor.version", "redis.serversForCache"}) {
            cmd.add("-D" + key + "=" + System.getProperty(key));
        }
        cmd.addAll(Arrays.asList("-DinstanceId=thread2", "-DappName=rpcapp", "-DMONITOR_HTTP_PORT=" + port,
                "-Dmonitor.hidden.threads=HiddenWorker", "-Dmonitor.exclude.threads=ExcludedWorker",
                "-Dtest.threads=RpcRequest-91/time:{now}/traceId:tx1/127.0.0.1:28888;HiddenWorker;ExcludedWorker",
                ServiceLauncher.class.getName(), RequestThreads.class.getName(), MonitorServerService.class.getName()));
        other = new ProcessBuilder(cmd).inheritIO().start();
        // Polls every 100 ms, at most 300 times (30 s), until thread2 shows in the node list; on
        // timeout it goes on without failing here.
        for (int i = 0; i < 300 && MonitorServerService.getAllNodes().stream()
                .noneMatch(n -> "thread2".equals(n.getInstanceId())); i++) {
            Thread.sleep(100);
        }
        // younger than thread2's request
        threads.add(RequestThreads.start("RpcRequest-82/time:" + System.currentTimeMillis() + "/traceId:ty2"));
        NodeInfo down = new NodeInfo();
        down.setInstanceId("down");
        down.setAppName("mservice");
        down.setIp("127.0.0.3");
        downPort = String.valueOf(TestNode.freePort());
        down.setMonitorPort(downPort);
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", CoreConstants.MONITORROOTPATH, DOWN,
                JSONUtils.toString(down));
    }

    @AfterAll
    static void stop() throws Exception {
        threads.forEach(Thread::interrupt);
        other.destroy();
        other.waitFor();
        // Both registrations are removed so that later runs do not see this cluster's nodes.
        for (String node : new String[] {DOWN, OTHER}) {
            ZooEventifyCenter.getClient("configUrl").delete().quietly()
                    .forPath(ZooEventifyCenter.getRootPath("configUrl") + CoreConstants.MONITORROOTPATH + "/" + node);
        }
    }

    /**
     * Every page must answer 202; otherwise the assertion reports the code and body.
     */
    private static String get(String url) throws Exception {
        TestNode.Response page = TestNode.get(url);
        assertTrue(page.code == 202, page.code + " " + page.body);
        return page.body;
    }

    /**
     * Returns the href of the first link whose text, up to any tag, contains text, with &amp;
     * turned back into &. For example, href="a?x=1&amp;y=2">the text gives a?x=1&y=2; it fails
     * when there is no such link.
     */
    private static String link(String page, String text) {
        Matcher m = Pattern.compile("href=\"([^\"]+)\">[^<]*" + Pattern.quote(text)).matcher(page);
        assertTrue(m.find(), text + " in " + page);
        return m.group(1).replace("&amp;", "&");
    }

    /**
     * Passes when each text's first occurrence lies before the next one's; a missing text fails,
     * because indexOf then gives -1.
     */
    private static void assertOrder(String page, String... texts) {
        for (int i = 1; i < texts.length; i++) {
            int before = page.indexOf(texts[i - 1]);
            assertTrue(before >= 0 && before < page.indexOf(texts[i]), String.join(" < ", texts) + " in " + page);
        }
    }

    @Test
    void nodeThreadDumpFromTheHomePage() throws Exception {
        // The old home page links each node's thread dump through the proxy, with that node's
        // threaddump URL encoded as the url parameter.
        String home = get("/monitor/?version=old");
        String mine = "proxy?url=" + URLEncoder.encode(TestNode.url() + "/monitor0/threaddump", "UTF-8");
        String others = "proxy?url=" + URLEncoder.encode(otherUrl + "/monitor0/threaddump", "UTF-8");
        assertTrue(home.contains(mine) && home.contains(others), home);

        String page = get("/monitor/" + mine);
        // On node1's dump, RpcRequest-81 comes first with its start time, run time, trace, current
        // method, remote-stack link, sql and statistics, and RpcRequest-82 only after it. The sql
        // attribute is shown, but remoteUrl is not.
        assertOrder(page, "_[RpcRequest-81]", "启动时间", "已运行", "traceId=tx1", "查看调用链", "[当前方法]",
                "rpc.kd.bos.Svc.call", "查询远程堆栈", "[ sql ]: select 1", "[线程统计]", "db: count=1", "_[RpcRequest-82]");
        assertFalse(page.contains("[ remoteUrl ]"), page);
        // request threads' stacks are short: a living thread has at least livesize (18) lines
        String living = get(link(page, "living thread"));
        assertFalse(living.contains("RpcRequest-81"), living);
        assertTrue(get(link(page, "living thread") + "%26livesize%3D3").contains("RpcRequest-81"));
        // Following the link on a thread's name, or adding traceId, narrows the dump to that one
        // request.
        String one = get(link(page, "RpcRequest-82"));
        assertTrue(one.contains("_[RpcRequest-82]") && !one.contains("RpcRequest-81"), one);
        String traced = get("/monitor/" + mine + "&traceId=ty2");
        assertTrue(traced.contains("_[RpcRequest-82]") && !traced.contains("RpcRequest-81"), traced);

        // thread2's dump reaches this JVM through the proxy; it carries the deadlock check naming
        // DeadA and leaves out the hidden and excluded workers.
        String remote = get("/monitor/" + others);
        assertTrue(remote.contains("127.0.0.1/thread2") && remote.contains("_[RpcRequest-91]"), remote);
        assertTrue(remote.contains("Thread DeadLock checked!!!") && remote.contains("DeadA"), remote);
        assertFalse(remote.contains("HiddenWorker") || remote.contains("ExcludedWorker"), remote);
    }

    @Test
    void everyNodesStacksOnOnePage() throws Exception {
        // threaddumpall puts every registered node's stacks on one page, filtered by threadname,
        // so thread2's DeadA is left out; the down node gets an error line naming its
        // threaddumpproxy URL.
        String page = get("/monitor/threaddumpall?allThread=true&live=false&threadname=RpcRequest");
        assertTrue(page.contains("集群线程堆栈"), page);
        assertOrder(page, "127.0.0.1/node1", "_[RpcRequest-81]");
        assertOrder(page, "127.0.0.1/thread2", "_[RpcRequest-91]");
        assertFalse(page.contains("_[DeadA]"), page);
        assertTrue(page.contains("节点堆栈请求异常:http://127.0.0.3:" + downPort + "/monitor0/threaddumpproxy"), page);
    }

    @Test
    void clusterThreadsSortedByRunTime() throws Exception {
        // the form's thread type select sends its value encoded, as a browser does
        String form = "/monitor/newthreaddump?allThread=true%26threadname%3DRpcRequest%26live%3Dfalse&appname=*&ip=*";
        String page = get(form + "&key=&excludeKey=&row=20");
        // Threads of all nodes are numbered by run time, longest first: 81 was dated 60 s before
        // setup, 91 started when thread2 came up, and 82 started after waiting for thread2.
        assertOrder(page, "1.RpcRequest-81", "2.RpcRequest-91", "3.RpcRequest-82");
        assertTrue(page.contains("value=true&threadname=RpcRequest&live=false selected>"), page);
        // A request thread with a remote address gets a getRemote call carrying its trace and that
        // address.
        assertTrue(page.contains("getRemote('") && page.contains("','tx1','/127.0.0.1:28888')"), page);
        assertTrue(page.contains("Thread DeadLock checked!!!") && page.contains("DeadB"), page);
        assertTrue(page.contains("UserName: alice") && page.contains("db: 执行次数: 1"), page);
        // The unreachable node's IP is offered in red, and the ajaxAppName answer lists it under
        // exceptionIps.
        assertTrue(page.contains("<option style=\"color: red\" value=127.0.0.3>"), page);
        String ips = get("/monitor/newthreaddump?ajaxAppName=*");
        assertTrue(ips.contains("127.0.0.3") && ips.contains("\"exceptionIps\":[\"127.0.0.3\"]"), ips);

        // key RpcRequest-8 matches 81 and 82, excludeKey alice then drops 81 by its user name, and
        // 91 never matched, which leaves 82 as row 1.
        String filtered = get(form + "&key=RpcRequest-8&excludeKey=alice&row=20");
        assertTrue(filtered.contains("1.RpcRequest-82") && !filtered.contains("RpcRequest-81")
                && !filtered.contains("RpcRequest-91"), filtered);
    }

    @Test
    void requestFollowedToTheNodeItCalled() throws Exception {
        // The chain starts from tx1 and the address 81 calls, so it shows thread2's RpcRequest-91
        // with its app and stack, but not the caller 81.
        String chain = get("/monitor/newremotethreaddump?traceId=tx1&ipAndPort=/127.0.0.1:28888");
        assertOrder(chain, "RpcRequest-91", "rpcapp", "[线程堆栈]", "RequestThreads");
        assertFalse(chain.contains("RpcRequest-81"), chain);
    }

    @Test
    void requestTextIsShownAsText() throws Exception {
        // The action part of the thread name holds markup, which the page must escape.
        Thread request = RequestThreads.start("RpcRequest-83/time:" + System.currentTimeMillis() + "/traceId:tz3/action:<b>save");
        try {
            String page = get("/monitor/newthreaddump?allThread=true%26threadname%3DRpcRequest%26live%3Dfalse&appname=*&ip=*&key=tz3");
            assertTrue(page.contains("Action: &lt;b&gt;save"), page);
        } finally {
            request.interrupt();
            request.join();
        }
    }

    @Test
    void callChainStopsAtAServiceAlreadyShown() throws Exception {
        long now = System.currentTimeMillis();
        // two services of one trace calling each other
        Thread a = RequestThreads.start("RpcRequest-84/time:" + now + "/traceId:loop1/127.0.0.1:29001", "remoteUrl", "/127.0.0.1:29002");
        Thread b = RequestThreads.start("RpcRequest-85/time:" + now + "/traceId:loop1/127.0.0.1:29002", "remoteUrl", "/127.0.0.1:29001");
        try {
            String chain = get("/monitor/newremotethreaddump?traceId=loop1&ipAndPort=/127.0.0.1:29001");
            assertOrder(chain, "RpcRequest-84", "RpcRequest-85");
            // Each service is shown once: reaching 29001 again from 85 must not add 84 a second
            // time.
            assertTrue(chain.indexOf("RpcRequest-84") == chain.lastIndexOf("RpcRequest-84"), chain);
        } finally {
            a.interrupt();
            b.interrupt();
            a.join();
            b.join();
        }
    }
}
