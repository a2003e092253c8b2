/*
 * Chooses between the new monitor UI and the classic page. Without a "version" parameter it
 * redirects to "eye/" when monitor.version is "new", which is the default. Any version other than
 * "old" also redirects. Otherwise the classic page renders, unless monitor.classic.disable is
 * true, in which case ClassicTo404 answers.
 */
package kd.bos.monitor.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.ExchangeUtils;
import kd.bos.monitor.util.UrlUtils;

public class HomeHandler extends ClassicHomeHandler {
    /**
     * Read once at class initialization and compared ignoring case, whereas the "old" parameter
     * must match exactly.
     */
    private static final String MONITORVERSION =  System.getProperty("monitor.version", "new");
    @Override
    public void handle0(final HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        String version = params.get("version");
        String homeUrl = UrlUtils.getHomeUrl(exchange, "") + "eye/";

        if (version == null && "new".equalsIgnoreCase(MONITORVERSION)) {
            ExchangeUtils.redirect(exchange, homeUrl);
            return;
        }

        if (version != null && !"old".equals(version)) {
            ExchangeUtils.redirect(exchange, homeUrl);
            return;
        }
        String disable =  System.getProperty("monitor.classic.disable", "false");
        if (!Boolean.parseBoolean(disable)) {
            super.handle0(exchange);
        } else {
            ClassicTo404.redirectTo404(exchange);
        }
    }
}
