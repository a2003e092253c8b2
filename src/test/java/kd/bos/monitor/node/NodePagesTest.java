/*
 * Checks the node pages that the monitor home links to: system properties, data sources,
 * distributed locks and jmap-based object counts. It also checks the logging of the scheduled
 * memory collector. Each test sets up state through platform APIs or system properties and fetches
 * the page through /monitor/proxy, as the home page's links do. It removes that state in finally.
 * held keeps Held instances reachable for a live count, while Dropped instances are made
 * unreachable.
 */
package kd.bos.monitor.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.monitor.TestNode;
import kd.bos.monitor.postfunction.ScheduleMemCollectFunc;

class NodePagesTest {

    /**
     * Keeps 1234 Held objects reachable while memoryObjectsFromJmap reads the live histogram, and
     * is cleared in its finally.
     */
    static final List<Object> held = new ArrayList<>();

    /**
     * These are nested marker classes, so their names are NodePagesTest$Held and
     * NodePagesTest$Dropped, both matched by the clsName prefix "NodePagesTest$".
     */
    static class Held { }
    static class Dropped { }

    /** The node's page at path as the home page links it: through the proxy. */
    static String page(String path) throws Exception {
        // The target URL is encoded whole, so its own query travels as part of the single url
        // parameter.
        return TestNode.get("/monitor/proxy?url=" + URLEncoder.encode(TestNode.url() + path, "UTF-8")).body;
    }

    static String meminfo(String query) throws Exception {
        // query starts with '&', so its parameters join the meminfo target's query after baseurl,
        // not the proxy's.
        return page("/monitor0/meminfo?title=mem&baseurl=" + TestNode.url() + query);
    }

    /** Follows the lock's link named action. */
    static String follow(String body, String path, String action) throws Exception {
        // The search finds the lock's row by "path=<path>," and then the first "'>action</a>"
        // after it. end marks where that link's href value ends.
        int end = body.indexOf("'>" + action + "</a>", body.indexOf("path=" + path + ","));
        // Adding 9, the length of "<a href='", to the last link start before end gives the first
        // character of the href.
        String href = body.substring(body.lastIndexOf("<a href='", end) + 9, end);
        assertTrue(href.startsWith("/monitor/proxy?url="), href);
        // The page writes links with &amp;, which must be turned back into & before the request is
        // made.
        return TestNode.get(href.replace("&amp;", "&")).body;
    }

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        String home = TestNode.get("/monitor/?version=old").body;
        // meminfo is matched only up to "?title=" because its link carries further parameters.
        // Each link must appear in its proxied, encoded form.
        for (String path : new String[] {"systemproperties", "datasource", "dlock", "meminfo?title="}) {
            assertTrue(home.contains("proxy?url=" + URLEncoder.encode(TestNode.url() + "/monitor0/" + path, "UTF-8")), path);
        }
    }

    @Test
    void systemPropertiesButTheHiddenOnes() throws Exception {
        System.setProperty("nodetest.shown", "shown-value");
        System.setProperty("nodetest.hidden", "hidden-value");
        // SystemPropertiesNotShow is a comma-separated list of names to hide. nodetest.other is
        // listed but never set.
        System.setProperty("SystemPropertiesNotShow", "nodetest.other,nodetest.hidden");
        try {
            String body = page("/monitor0/systemproperties");
            // Names and values are wrapped in <xmp>, so a shown property appears as this exact
            // row.
            assertTrue(body.contains("<tr><td><xmp>nodetest.shown</xmp></td><td><xmp>shown-value</xmp></td></tr>"), body);
            assertFalse(body.contains("hidden-value"), body);
        } finally {
            System.clearProperty("nodetest.shown");
            System.clearProperty("nodetest.hidden");
            System.clearProperty("SystemPropertiesNotShow");
        }
    }

    @Test
    void dataSourcesOfThisNode() throws Exception {
        // The registration takes name, url, active 3, idle 2 and max 10, the figures the page
        // prints below.
        DataSourceFactory.registerPool("nodetest", "jdbc:test://db/nodetest", 3, 2, 10);
        try {
            String body = page("/monitor0/datasource");
            assertTrue(body.contains("nodetest: active=3, idle=2, max=10, url=jdbc:test://db/nodetest"), body);
            assertTrue(body.contains("<h3>DataSourceMXBean</h3><hr>" + DataSourceMXBeanImpl.get()), body);
        } finally {
            DataSourceFactory.removePool("nodetest");
        }
    }

    @Test
    void unlockTakesOneHoldClearlockRemovesTheLock() throws Exception {
        // The dlock page shows the account of the current request context, which is why the
        // account is registered here.
        RequestContext.create().setAccountId("nodetest-acc");
        AccountUtils.register(new Account("nodetest-acc", "t1", "Test", "A01"));
        // Locking /nodetest/twice twice from one thread gives it two holds, the count=2 checked
        // below.
        DLock.create("/nodetest/twice").lock();
        DLock.create("/nodetest/twice").lock();
        DLock.create("/nodetest/once").lock();
        try {
            String body = page("/monitor0/dlock");
            assertTrue(body.contains("tenantId=t1, accountName=Test, accountNumber=A01, accountId=nodetest-acc, count=2"), body);

            // With a single hold, unlocking removes the lock entirely.
            body = follow(body, "/nodetest/once", "unlock");
            assertTrue(body.contains("<font color='red'>unlocked</font><br/>"), body);
            assertNull(DLock.getLockInfo("/nodetest/once"));

            body = follow(body, "/nodetest/twice", "unlock");
            // When a hold is left, the unlocked mark is followed by the lock's links again.
            assertTrue(body.contains("<font color='red'>unlocked</font>&nbsp;<a href='"), body);
            assertEquals(1, DLock.getLockInfo("/nodetest/twice").getHolds());

            // clearlock removes the lock whatever holds remain.
            body = follow(body, "/nodetest/twice", "clearlock");
            assertTrue(body.contains("<font color='red'>cleared</font>"), body);
            assertNull(DLock.getLockInfo("/nodetest/twice"));
        } finally {
            // forceClear releases any lock left behind by an assertion that failed midway.
            DLock.forceClear("/nodetest/twice");
            DLock.forceClear("/nodetest/once");
            AccountUtils.remove("nodetest-acc");
        }
    }

    @Test
    void memoryObjectsFromJmap() throws Exception {
        // The meminfo page looks for jmap under JAVA_HOME. Setting it to "/nonexistent" below
        // gives the jmap error.
        System.setProperty("JAVA_HOME", System.getProperty("java.home"));
        List<Object> dropped = new ArrayList<>();
        for (int i = 0; i < 1234; i++) {
            held.add(new Held());
            dropped.add(new Dropped());
        }
        // Clearing the list makes every Dropped instance unreachable. A live jmap histogram
        // collects garbage first, so they are not counted.
        dropped.clear();
        try {
            String body = meminfo("&live=1&clsName=" + NodePagesTest.class.getName() + "$");
            assertTrue(body.contains("var data = [{'clsName':'" + Held.class.getName() + "','instances':'1234',"), body);
            assertFalse(body.contains("Dropped"), body); // live: jmap counts reachable objects only
            // With live=1 the live option is rendered checked. Without it, as at the next read, it
            // is not.
            assertTrue(body.contains("value=\"1\" checked>"), body);

            // monitor.collectmem.number caps the rows at 2. Splitting on the row prefix and
            // subtracting 1 counts its occurrences, so both checks give 2.
            System.setProperty("monitor.collectmem.number", "2");
            body = meminfo("&clsName=java.lang.");
            assertEquals(2, body.split("\\{'clsName':'java\\.lang\\.").length - 1, body);
            assertEquals(2, body.split("\\{'clsName':").length - 1, body);
            assertTrue(body.contains("value=\"1\" >"), body);

            System.setProperty("JAVA_HOME", "/nonexistent");
            body = meminfo("");
            assertTrue(body.contains("<div>jmap不可用: ") && body.contains("var data = [],"), body);
        } finally {
            held.clear();
            System.clearProperty("JAVA_HOME");
            System.clearProperty("monitor.collectmem.number");
        }
    }

    @Test
    void memoryPageOpenedWithoutItsLinkParameters() throws Exception {
        String body = TestNode.get("/monitor0/meminfo").body;
        // Even without title and baseurl, the page's placeholders are filled in rather than left
        // raw.
        assertFalse(body.contains("{title}") || body.contains("{DATA}"), body);
    }

    @Test
    void scheduledCollectionLogsTopClassesOnlyOverTheTrigger() throws Exception {
        // CopyOnWriteArrayList because the collector logs on its own thread while the test reads
        // the list.
        List<String> logged = new CopyOnWriteArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) { logged.add(event.getRenderedMessage()); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        };
        Logger.getLogger(ScheduleMemCollectFunc.class).addAppender(appender);
        String[] keys = {"JAVA_HOME", "monitor.collectmem.enable", "monitor.collectmem.interval",
                "monitor.collectmem.triggerPercent", "monitor.collectmem.topcount", "monitor.collectmem.classpackage"};
        // The interval is 1 and triggerPercent 100, a level memory use never reaches at first, so
        // checkTrigger is false and nothing is logged. Only java.lang. classes are counted, and
        // the top 2 are kept.
        String[] values = {System.getProperty("java.home"), "true", "1", "100", "2", "java.lang."};
        for (int i = 0; i < keys.length; i++) {
            System.setProperty(keys[i], values[i]);
        }
        try {
            new ScheduleMemCollectFunc().start();
            assertFalse(ScheduleMemCollectFunc.checkTrigger());
            assertTrue(logged.isEmpty(), logged.toString());

            // triggerPercent 0 is reached at any usage. The loop then waits up to 400 × 100 ms =
            // 40 s for the first message.
            System.setProperty("monitor.collectmem.triggerPercent", "0");
            for (int i = 0; i < 400 && logged.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The message is a JVMSnapshot header ending in ", top 2 classes:" plus one line per
            // class, joined by \r\n, so 3 lines.
            String[] lines = logged.get(0).split("\r\n");
            assertTrue(lines[0].startsWith("JVMSnapshot[") && lines[0].endsWith(", top 2 classes:"), lines[0]);
            assertEquals(3, lines.length, logged.get(0));
            assertTrue(lines[1].startsWith("java.lang.") && lines[2].startsWith("java.lang."), logged.get(0));
        } finally {
            Logger.getLogger(ScheduleMemCollectFunc.class).removeAppender(appender);
            for (String key : keys) {
                System.clearProperty(key);
            }
        }
    }
}
