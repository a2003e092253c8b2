/*
 * Checks sign-in and the guest's limits against the TestNode server. signIn walks one session:
 * without a cookie the home page redirects to /monitor/login, a wrong password shows the form
 * again, and a right one answers 302 to ./ with a cookie that opens the home page; a request
 * carrying ProxyHandler's header pair reaches a /monitor0 page with no cookie. guestRights signs
 * in as the guest and expects the datasource page to be refused both directly and through
 * /monitor/proxy, system properties to be allowed, and the guest's home page to leave out links
 * that an anonymous TestNode.get home page shows.
 */
package kd.bos.monitor.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.monitor.TestNode;
import kd.bos.monitor.TestNode.Response;
import kd.bos.monitor.proxy.ProxyHandler;

class AuthTest {

    /**
     * Exact body of a refused request, compared as a whole string.
     */
    private static final String NO_PERMISSION = "{\"msg\":\"No permission\",\"code\":50009}";

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
    }

    @Test
    void signIn() throws Exception {
        Response noCookie = TestNode.request("GET", "/monitor/?version=old", null, null, null);
        assertEquals(302, noCookie.code);
        assertEquals("/monitor/login", noCookie.location);
        assertEquals("/monitor/login", TestNode.request("GET", "/monitor/eye/old?version=old", null, null, null).location);
        assertTrue(TestNode.request("GET", "/monitor/eye/login", null, null, null).body.contains("name='user'"));

        Response wrong = TestNode.request("POST", "/monitor/login", "user=admin&password=nope", null, null);
        // A wrong password answers 200 with the form, not a redirect.
        assertEquals(200, wrong.code);
        assertTrue(wrong.body.contains("用户名或密码错误") && wrong.body.contains("name='password'"), wrong.body);

        // A raw connection is used so the redirect is not followed and the Set-Cookie header of
        // the 302 can be read.
        HttpURLConnection login = (HttpURLConnection) new URL(TestNode.url() + "/monitor/login").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        // The password is url-encoded so characters such as & or = in it cannot split the form
        // fields.
        login.getOutputStream().write(("user=" + TestNode.ADMIN + "&password=" + URLEncoder.encode(TestNode.ADMIN_PASSWORD, "UTF-8")).getBytes("UTF-8"));
        assertEquals(302, login.getResponseCode());
        assertEquals("./", login.getHeaderField("Location"));
        // Keeps only name=value and drops attributes such as Path, so the value can be sent back
        // as a Cookie header.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // the password's utf-8 bytes in hex ("admin-pw") are not in the cookie
        assertFalse(cookie.contains("61,64,6d,69,6e,2d,70,77"), cookie);
        // 202 is the status the home page answers with once signed in, as in HomePageTest.
        assertEquals(202, TestNode.request("GET", "/monitor/?version=old", null, null, cookie).code);

        // The proxy header pair stands in for a cookie; no cookie is passed here.
        Response proxied = TestNode.request("GET", "/monitor0/systemproperties", null,
                Collections.singletonMap(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE), null);
        assertEquals(202, proxied.code);
        assertTrue(proxied.body.contains("服务器系统属性node1"));
    }

    @Test
    void guestRights() throws Exception {
        String guest = TestNode.cookie(TestNode.GUEST, TestNode.GUEST_PASSWORD);
        String nodeDataSource = URLEncoder.encode(TestNode.url() + "/monitor0/datasource", "UTF-8");

        // The guest is refused the same way whether the page is asked for directly or through the
        // proxy.
        assertEquals(NO_PERMISSION, TestNode.request("GET", "/monitor0/datasource", null, null, guest).body);
        assertEquals(NO_PERMISSION, TestNode.request("GET", "/monitor/proxy?url=" + nodeDataSource, null, null, guest).body);
        Response allowed = TestNode.request("GET", "/monitor/proxy?url=" + URLEncoder.encode(TestNode.url() + "/monitor0/systemproperties", "UTF-8"), null, null, guest);
        assertTrue(allowed.body.contains("服务器系统属性node1"), allowed.body);

        String guestHome = TestNode.request("GET", "/monitor/?version=old", null, null, guest).body;
        assertFalse(guestHome.contains(nodeDataSource), guestHome);
        assertFalse(guestHome.contains("pauseservice"));
        assertTrue(guestHome.contains("systemproperties"));
        // The encoded datasource url does appear on the home page that TestNode.get returns, so
        // the check before it is about the guest's rights and not a missing link.
        assertTrue(TestNode.get("/monitor/?version=old").body.contains(nodeDataSource));
    }
}
