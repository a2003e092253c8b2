/*
 * Serves an HTML page that lists distributed locks per account and acts on them. handle0 reads the
 * unlock, clearlock and accountId query parameters, and dlock walks every lock account and lists
 * its locks. append forces an unlock or a clear of the one lock whose path and account match the
 * request, and replaces that lock's links with a red status. Lock paths travel in links
 * Base64-encoded and are decoded on the way back. Request-supplied text is escaped before it is
 * written.
 */
package kd.bos.monitor.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UrlUtils;

public class DLockHandler extends InnerHandler {
	private static final String LINK_PRE = "<a href='";
	private AtomicInteger seq = new AtomicInteger();

	public DLockHandler(String context) {
		super(context);
	}

	private String encode(String v) {
		try {
			return Base64.getEncoder().encodeToString(v.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// ignore
			return v;
		}
	}

	/**
	 * Reverses encode. An absent parameter arrives as "" and decodes to "", so handle0 prints no
	 * unlock or clearlock line for it.
	 */
	private String decode(String v) {
		try {
			return new String(Base64.getDecoder().decode(v), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
			return v;
		} catch (IllegalArgumentException e) {
			// not Base64 (a cut or edited link): names no lock
			return "";
		}
	}

	// Escapes request-supplied text before it is written into the page
	private String escapeHtml(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// The action parameters, each defaulting to "": accountId picks the account, while unlock
		// and clearlock carry a Base64 lock path.
		Map<String, String> params = getParams(exchange, false);
		String linkActionAccountId = getParam(params, "accountId", "");
		String unlockPath = decode(getParam(params, "unlock", ""));
		String clearlockPath = decode(getParam(params, "clearlock", ""));
		StringBuilder html = new StringBuilder(2048);
		html.append("<head><meta charset='utf-8'/><title>DLock</title></hread>");
		html.append("<h1>DLock</h1>");
		html.append("No.").append(seq.incrementAndGet());
		html.append("&nbsp;&nbsp;").append(sdf.format(new Date()));
		String proxyUrl = getParam(params, "proxyurl", "");
		String baseUrl = getInnerHandlerUrl();
		// 重置URL
		String refreshURL = UrlUtils.encodeProxy(baseUrl, proxyUrl);
		html.append("<br/>url=").append(baseUrl);
		// The refresh link is built from the handler URL and the proxy only, so following it does
		// not repeat this request's unlock or clearlock.
		html.append("&nbsp;&nbsp;<a href='").append(escapeHtml(refreshURL)).append("'>refresh</a>");
		html.append("<br/>");
		if (unlockPath.length() > 0) {
			html.append("unlock=").append(escapeHtml(unlockPath)).append("<br/>");
		}
		if (clearlockPath.length() > 0) {
			html.append("clearlock=").append(escapeHtml(clearlockPath)).append("<br/>");
		}

		html.append("<pre>");
		html.append(dlock(baseUrl, proxyUrl, unlockPath, clearlockPath, linkActionAccountId));
		html.append("</pre>");
		html.append("</form>");
		writeHtml(html.toString(), exchange);
	}

	private String dlock(String baseUrl, String proxyUrl, String unlockPath, String clearlockPath,
			String linkActionAccountId) {
		StringBuilder sb = new StringBuilder();
		// The type defaults to zookeeper, and the performance flag is shown for every type except
		// redis.
		String dlockType = System.getProperty("DLock.type", "zookeeper");
		sb.append("DLock.type=").append(dlockType);
		if (!"redis".equals(dlockType)) {
			sb.append("<br/>");
			sb.append("DLock.performance=").append(System.getProperty("DLock.performance", "false"));
		}

		sb.append("<br/><br/>");
		// This lock is made only to reach getLockAccountIds; the cast throws ClassCastException if
		// DLock.create returns another type.
		DLock dlock = DLock.create("none");
		String[] accountIds = ((AbstractDLock) dlock).getLockAccountIds();
		for (String accountId : accountIds) {
			// getAllLockInfo takes no account, so the account is set on a new request context
			// before each query.
			RequestContext.create().setAccountId(accountId);
			// The TreeMap sorts locks by path, giving a stable order on the page.
			Map<String, DLockInfo> map = new TreeMap<String, DLockInfo>(DLock.getAllLockInfo());
			if (map.isEmpty()) {
				continue;
			}
			
			try {
				Account account = AccountUtils.getAccountById(accountId);
				sb.append("tenantId=").append(account.getTenantId()).append(", accountName=")
						.append(account.getAccountName()).append(", accountNumber=").append(account.getAccountNumber())
						.append(", accountId=").append(accountId).append(", count=").append(map.size()).append("<br/><br/>");
			} catch (Exception e) {
				// An account whose details cannot be loaded is left out entirely, its locks
				// included.
				continue;
			}
			
			append(sb, map, linkActionAccountId, accountId, baseUrl, proxyUrl, unlockPath, clearlockPath);
			sb.append("<br/><br/>");
		}

		return sb.toString();
	}

	private void append(StringBuilder sb, Map<String, DLockInfo> map, String linkActionAccountId, String accountId,
			String baseUrl, String proxyUrl, String unlockPath, String clearlockPath) {
		int i = 0;
		for (Map.Entry<String, DLockInfo> entry : map.entrySet()) {
			i++;
			String path = entry.getKey();
			DLockInfo di = entry.getValue();
			sb.append(i);
			sb.append("&nbsp;&nbsp;");
			sb.append(di);
			sb.append("&nbsp;&nbsp;");
			// Acts only when both the account and the decoded path equal this lock's. For example,
			// accountId=A with an unlock of path p changes p under A but not p under B.
			if (linkActionAccountId.equals(accountId) && path.equals(unlockPath)) {
				DLock.forceUnlock(path);
				sb.append("<font color='red'>unlocked</font>");
				// If the lock still exists after the forced unlock, a clearlock link is offered
				// for it.
				if (DLock.getLockInfo(path) != null) {
					sb.append("&nbsp;");
					sb.append(createClearLockTag(baseUrl, proxyUrl, path, accountId));
				}
			} else if (linkActionAccountId.equals(accountId) && path.equals(clearlockPath)) {
				DLock.forceClear(path);
				sb.append("<font color='red'>cleared</font>");
			} else {
			sb.append(createUnLockTag(baseUrl, proxyUrl, path, accountId));
			sb.append("&nbsp;");

			sb.append(createClearLockTag(baseUrl, proxyUrl, path, accountId));
			}
			sb.append("<br/>");
		}
	}

	private String createUnLockTag(String baseUrl, String proxyUrl, String path, String accountId) {
		// The path is Base64-encoded and the account id is appended as is. The whole URL then goes
		// through buildURL for proxy encoding and escaping.
		String url = buildURL(baseUrl + "?unlock=" + encode(path) + "&accountId=" + accountId, proxyUrl);
		return LINK_PRE + url + "'>unlock</a>";
	}

	private String createClearLockTag(String baseUrl, String proxyUrl, String path, String accountId) {
		String url = buildURL(baseUrl + "?clearlock=" + encode(path) + "&accountId=" + accountId, proxyUrl);
		return LINK_PRE + url + "'>clearlock</a>";
	}

	private String buildURL(String baseUrl, String proxyUrl) {
		// Escaping comes after proxy encoding, so the final URL can sit inside the single-quoted
		// href without ending it early.
		return escapeHtml(UrlUtils.encodeProxy(baseUrl, proxyUrl));
	}

	private String getParam(Map<String, String> params, String key, String def) {
		String value = params.get(key);
		if (value == null) {
			return def;
		}
		return value;
	}
}
