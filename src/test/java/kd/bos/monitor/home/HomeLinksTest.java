package kd.bos.monitor.home;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.monitor.TestNode;
import kd.bos.monitor.TestNode.Response;

class HomeLinksTest {

    /** Links with no handler in this project. */
    private static final Pattern NO_HANDLER = Pattern.compile("^redis$|/monitor0/(top|speedtest|service/)");

    @Test
    void everyLinkReachesItsHandler() throws Exception {
        TestNode.start();
        System.setProperty("monitor.zipkin.url", "http://127.0.0.1:9411");
        try {
            for (String home : new String[] {"/monitor/?version=old", "/monitor/eye/old?version=old"}) {
                // The folder is /monitor/eye/ or /monitor/, the directory of the home page, so
                // relative links resolve as a browser would resolve them.
                URI folder = URI.create(TestNode.url() + home.substring(0, home.contains("/eye/") ? "/monitor/eye/".length() : "/monitor/".length()));
                Matcher links = Pattern.compile("href='([^']*)'").matcher(TestNode.get(home).body);
                int count = 0;
                while (links.find()) {
                    String link = links.group(1);
                    if (NO_HANDLER.matcher(URLDecoder.decode(link, "UTF-8").replaceAll("^proxy\\?url=http://[^/]*", "")).find()) {
                        continue;
                    }
                    Response page = TestNode.get(folder.resolve(link).toString());
                    assertTrue(page.code < 400, link + " -> " + page.code);
                    // The home page title in the answer means the link landed on the home page
                    // instead of its own handler.
                    assertFalse(page.body.contains("集群监控(test)") || page.body.contains("proxy error"), link + " -> " + page.body);
                    count++;
                }
                // The minimum keeps the test from passing when the regex finds few or no links.
                assertTrue(count >= 15, home + ": " + count);
            }
        } finally {
            System.clearProperty("monitor.zipkin.url");
        }
    }
}
