/*
 * Adapts a servlet request and response pair to the HttpExchange API, so handlers written for the
 * JDK HTTP server can run inside a servlet container. The constructor copies request and response
 * headers into Headers objects. Handlers write the body into an in-memory buffer. close, which
 * also runs when the body stream is closed, then copies the buffered headers to the servlet
 * response and writes the buffered bytes to its output stream. sendRedirect copies the headers and
 * redirects without using the buffer. The context, principal and setStreams operations throw
 * instead of working.
 */
package kd.bos.monitor.servletadapter;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.monitor.httpserver.Redirectable;
import kd.bos.util.StringUtils;

public class ServletExchangeImpl extends HttpExchange implements Redirectable {

	private HttpServletRequest request;

	private HttpServletResponse response;

	private final Headers requestHeaders;

	private final Headers responseHeaders;

	private final ByteArrayOutputStream out;

	private final OutputStream outputStream;

	private static final String NOT_GOOD = "ServletExchangeImpl not good.";

	public ServletExchangeImpl(HttpServletRequest request, HttpServletResponse response) {
		super();
		this.request = request;
		this.response = response;
		this.requestHeaders = new Headers();
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String key = names.nextElement();
			String header = request.getHeader(key);
			// getHeader yields only the first value of each header name, and headers with an empty
			// value are left out of the copy.
			if (StringUtils.isNotEmpty(header)) {
				requestHeaders.add(key, header);
			}
		}

		this.responseHeaders = new Headers();
		Collection<String> headerNames = response.getHeaderNames();
		for (String key : headerNames) {
			String header = response.getHeader(key);
			if (StringUtils.isNotEmpty(header))
				this.responseHeaders.add(key, header);
		}
		// The whole response body is held here until close, so memory use grows with the size of
		// the body.
		out = new ByteArrayOutputStream();
		outputStream = createOutputStream();
	}

	private OutputStream createOutputStream() {
		// close is overridden so that a handler closing the response body triggers the exchange
		// close; otherwise FilterOutputStream.close would only close the byte buffer and nothing
		// would reach the servlet response.
		return new FilterOutputStream(out) {
			@Override
			public void close() {
				ServletExchangeImpl.this.close();
			}
		};
	}

	@Override
	public Headers getRequestHeaders() {
		return requestHeaders;
	}

	@Override
	public Headers getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public URI getRequestURI() {
		try {

			// The query string is appended when present. If the combined text is not a valid URI,
			// the path alone is tried, and null is returned if that fails too.
			if (request.getQueryString() != null) {
				return new URI(request.getRequestURI() + "?" + request.getQueryString());
			}
			return new URI(request.getRequestURI());
		} catch (URISyntaxException e) {
			try {
				return new URI(request.getRequestURI());
			} catch (URISyntaxException e1) {
			}
			return null;
		}
	}

	@Override
	public String getRequestMethod() {
		return request.getMethod();
	}

	@Override
	public HttpContext getHttpContext() {
		throw new RuntimeException(NOT_GOOD);
	}

	@Override
	public void close() {
		for (String key : responseHeaders.keySet()) {
			// The first value replaces anything already set on the servlet response, and the
			// remaining values are added, so multi-valued headers keep every value.
			response.setHeader(key, responseHeaders.getFirst(key));
			responseHeaders.get(key).stream().skip(1).forEach(value -> response.addHeader(key, value));
		}
		// The servlet stream is closed by try-with-resources after the copy, and any IOException
		// in flushing or copying is ignored, so close returns normally.
		try (ServletOutputStream out = response.getOutputStream();) {
			outputStream.flush();
			byte[] bytes = this.out.toByteArray();
			try (ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);) {
				ByteStreams.copy(byteInput, out);
			}
			response.setContentLengthLong(bytes.length);
		} catch (IOException e) {
		}
	}

	private void closeStream(ServletOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public InputStream getRequestBody() {
		try {
			return request.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(NOT_GOOD);
		}
	}

	@Override
	public OutputStream getResponseBody() {
		return outputStream;
	}

	@Override
	public void sendResponseHeaders(int resCode, long length) throws IOException {
		// Content length is forwarded only for 200 with a positive length; for example
		// sendResponseHeaders(202, 500) sets only the status code.
		if (resCode == HttpURLConnection.HTTP_OK && length > 0)
			response.setContentLengthLong(length);
		response.setStatus(resCode);
	}

	@Override
	public InetSocketAddress getRemoteAddress() {

		return new InetSocketAddress(request.getRemoteHost(), request.getRemotePort());
	}

	@Override
	public int getResponseCode() {
		return response.getStatus();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return new InetSocketAddress(request.getLocalAddr(), request.getLocalPort());
	}

	public boolean isSecure() {
		return request.isSecure();
	}

	@Override
	public String getProtocol() {
		return request.getProtocol();
	}

	@Override
	public Object getAttribute(String name) {

		return request.getAttribute(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);

	}

	@Override
	public void setStreams(InputStream i, OutputStream o) {
		throw new RuntimeException(NOT_GOOD);
	}

	@Override
	public HttpPrincipal getPrincipal() {
		throw new RuntimeException(NOT_GOOD);
	}

	@Override
	public void sendRedirect(String redirectPath) throws IOException {
		// A redirect never goes through close, so the buffered headers are copied here before the
		// servlet redirect commits the response.
		for (String key : responseHeaders.keySet()) {
			response.setHeader(key, responseHeaders.getFirst(key));
			responseHeaders.get(key).stream().skip(1).forEach(value -> response.addHeader(key, value));
		}
		response.sendRedirect(encodeCrLf(redirectPath));

	}

	/**
	 * CR and LF are percent-encoded so the redirect target stays on a single Location header line;
	 * null is passed through unchanged.
	 */
	private static String encodeCrLf(String value) {
		if (value != null) {
			return value.replace("\r", "%0D").replace("\n", "%0A");
		} else {
			return value;
		}
	}

}
