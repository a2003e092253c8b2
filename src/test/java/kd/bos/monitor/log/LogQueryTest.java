/*
 * Checks /monitor/logquery against a server started by ElasticsearchStandIn.main on a free port,
 * named by monitor.es.url, with cosmic-log as the index. load posts documents through _bulk with
 * timestamps a given number of minutes before now, so filters and time windows can be tested
 * relative to the present. Tests cover filtering by app, level and keyword, the default one-hour
 * window, an hour offset, a user-defined window, invalid ranges, an empty result, a server that is
 * down, and a result large enough to be offered as a download.
 */
package kd.bos.monitor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.es.standin.ElasticsearchStandIn;
import kd.bos.monitor.TestNode;

class LogQueryTest {

    /**
     * Base url with a trailing slash; endpoints such as _bulk are appended directly.
     */
    static String esUrl;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        int port = TestNode.freePort();
        ElasticsearchStandIn.main(new String[] {String.valueOf(port)});
        esUrl = "http://127.0.0.1:" + port + "/";
        System.setProperty("monitor.es.url", esUrl);
        System.setProperty("monitor.es.index", "cosmic-log");
    }

    @AfterAll
    static void restore() {
        System.clearProperty("monitor.es.url");
        System.clearProperty("monitor.es.index");
    }

    /** Loads documents through _bulk; each is {appName, level, message, stacktrace, minutes ago}. */
    static void load(String index, Object[]... docs) throws Exception {
        StringBuilder bulk = new StringBuilder();
        for (Object[] d : docs) {
            // For example, 120 gives a time two hours ago, cut to whole seconds and written by
            // Instant.toString in ISO-8601 form ending in Z.
            Instant time = Instant.now().minus((Integer) d[4], ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
            // Bulk format: an action line naming the index, then the document's source line, each
            // ending in a line break.
            bulk.append("{\"index\":{\"_index\":\"").append(index).append("\"}}\n")
                .append(String.format("{\"@timestamp\":\"%s\",\"appName\":\"%s\",\"level\":\"%s\",\"message\":\"%s\",\"stacktrace\":\"%s\"}%n",
                    time, d[0], d[1], d[2], d[3]));
        }
        assertEquals(200, TestNode.request("POST", esUrl + "_bulk", bulk.toString(), null, null).code);
    }

    static String query(String params) throws Exception {
        return TestNode.get("/monitor/logquery?" + params).body;
    }

    @Test
    void searchWithFiltersKeywordAndTimeWindow() throws Exception {
        load("cosmic-log", new Object[] {"app1", "ERROR", "m1 save timeout", "", 0},
            new Object[] {"app1", "ERROR", "m2 disk full", "at Store.timeout(Store.java:1)", 1},
            new Object[] {"app1", "INFO", "m3 timeout", "", 0},
            new Object[] {"app2", "ERROR", "m4 timeout", "", 0},
            new Object[] {"app1", "ERROR", "m5 old timeout", "", 120},
            new Object[] {"app1", "ERROR", "m6 no match", "", 0});
        // The same keyword in another index must not appear, since the query reads cosmic-log
        // only.
        load("other-index", new Object[] {"app1", "ERROR", "m7 timeout", "", 0});

        String page = query("appName=app1&level=ERROR&keyword=timeout&timeRangeMinutes=240");
        // Three match: m1 by its message, m2 by its stacktrace, m5 at 120 minutes within 240; m3
        // is INFO, m4 is app2, m6 lacks the keyword.
        assertTrue(page.contains("共3条"), page);
        // Newest first: m1 at 0 minutes, m2 at 1, m5 at 120.
        assertTrue(page.indexOf("m1 save") < page.indexOf("m2 disk") && page.indexOf("m2 disk") < page.indexOf("m5 old"), page);
        assertFalse(page.contains("m3") || page.contains("m4") || page.contains("m6") || page.contains("m7"), page);

        // without a keyword or a traceId: the last hour only
        page = query("appName=app1&level=ERROR&timeRangeMinutes=240");
        // The window shrinks to one hour, so m1, m2 and m6 remain and m5, two hours old, drops
        // out.
        assertTrue(page.contains("共3条") && page.contains("m6 no match") && !page.contains("m5"), page);
        assertTrue(page.contains("最多只显示1个小时的日志"), page);

        // the window ends timeEndHourOffSet hours ago; a defined range
        assertTrue(query("appName=app1&keyword=timeout&timeEndHourOffSet=1&timeRangeMinutes=120").contains("共1条"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        // The same 3-to-1-hours-ago window, given in the yyyy-MM-ddTHH:mm form of a datetime-local
        // field.
        page = query("appName=app1&keyword=timeout&isDefineTimeRange=on&beginDateRange=" + f.format(LocalDateTime.now().minusHours(3))
            + "&endDateRange=" + f.format(LocalDateTime.now().minusHours(1)));
        assertTrue(page.contains("共1条") && page.contains("m5 old"), page);
    }

    @Test
    void definedRangeMustBeValid() throws Exception {
        // Only the message is answered: an end before the start, and then an unparsable start.
        assertEquals("End time must be greater than start time.",
            query("isDefineTimeRange=on&beginDateRange=2026-01-02T10:00&endDateRange=2026-01-01T10:00").trim());
        assertEquals("please fill in the correct time.",
            query("isDefineTimeRange=on&beginDateRange=yesterday&endDateRange=2026-01-01T10:00").trim());
    }

    @Test
    void emptyResultAndElasticsearchDown() throws Exception {
        // An app with no documents gives the zero-count message.
        assertTrue(query("appName=nothing-here&keyword=x").contains("没有数据, 共0条"));
        // A free port with nothing listening, so the query fails with a refused connection shown
        // in the error div.
        System.setProperty("monitor.es.url", "http://127.0.0.1:" + TestNode.freePort() + "/");
        try {
            String page = query("appName=app1&keyword=x");
            assertTrue(page.contains("<div class='error'>java.net.ConnectException") && page.contains("debug info"), page);
        } finally {
            // The working url is put back so tests that run later still reach the server.
            System.setProperty("monitor.es.url", esUrl);
        }
    }

    @Test
    void largeResultIsDownloaded() throws Exception {
        // 1001 rows for one app, asked for with size=2000, are expected to come back as a download
        // link instead of inline rows.
        Object[][] docs = new Object[1001][];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = new Object[] {"bigapp", "INFO", "row " + i, "", 0};
        }
        load("cosmic-log", docs);
        String page = TestNode.get("/monitor/eye/logquery?appName=bigapp&size=2000").body;
        Matcher link = Pattern.compile("<a href='(download\\?id=\\w+)'").matcher(page);
        assertTrue(link.find(), page);
        TestNode.Response file = TestNode.get("/monitor/eye/" + link.group(1));
        assertEquals("application/octet-stream", file.contentType);
        // One line per row split on \r\n, 1001 lines in all, each with a tab before the message.
        assertEquals(1001, file.body.split("\r\n").length);
        assertTrue(file.body.contains("\trow 1000\r\n"));
    }
}
