/*
 * Streams a file from the common temp-file cache to the client as an attachment. The request
 * parameters are passed straight to the cache's download call, which needs the cache to implement
 * TempFileCacheDownloadable. A null result is answered with a JSON NotFound body. Otherwise the
 * content is sent as octet-stream with its declared length and a filename encoded according to the
 * browser. Any failure reaches the caller as an IOException.
 */
package kd.bos.monitor.tempfile;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class DownloadHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {

        Map<String, String> params = getParams(exchange, false);
        InputStream inputStream = null;
        try {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // A cache without download support raises a RuntimeException, which the outer catch
            // turns into an IOException.
            if (!(cache instanceof TempFileCacheDownloadable)) {
                throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
            }
            TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
            TempFileCacheDownloadable.Content content = downloader.download(params);

            if (content == null) {
                String result = "{\"success\":\"false\",\"errorCode\":\"NotFound\"}";
                writeHtml(result, exchange);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    "application/octet-stream");
            String fileName = content.getFilename();
            String agent = exchange.getRequestHeaders().getFirst("USER-AGENT");
            // The agent is lowercased before the search, and indexOf must be greater than 0, so
            // "firefox" at the very start of the header does not count as a match.
            boolean isFireFox = agent != null && agent.toLowerCase().indexOf("firefox") > 0;
            String rFileName;
            if (isFireFox) {
                // Firefox receives a MIME encoded-word: the filename's UTF-8 bytes in Base64,
                // wrapped in =?UTF-8?B? and ?=.
                rFileName = "=?UTF-8?B?" + new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8"))) + "?=";
            } else {
                // URLEncoder turns spaces into "+", which browsers would keep literally in a
                // filename; for example "a b.txt" becomes "a+b.txt" and then "a%20b.txt".
                rFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            }
            exchange.getResponseHeaders().add("Content-Disposition", "attachment;filename=" + rFileName);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, content.getLength());
            OutputStream out = exchange.getResponseBody();
            // bos buffers writes to the same response body stream that out refers to, so bos is
            // flushed before out to push buffered bytes through.
            OutputStream bos = new BufferedOutputStream(exchange.getResponseBody());
            try {
                inputStream = content.getInputStream();
                ByteStreams.copy(inputStream, bos);
                bos.flush();
                out.flush();
            } catch (IOException e) {
                // the headers and part of the file are sent: no error page can follow, the failure ends the exchange
                throw e;
            } finally {
                // The cache's input stream is closed first, then the buffered wrapper, then the
                // underlying response body.
                closeStream(inputStream);
                bos.close();
                out.close();
            }
        } catch (Exception e) {
            throw handlerException(e);
        }
    }

    private void closeStream(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * IOExceptions pass through unchanged, and any other exception is wrapped with its cause kept,
     * so handle0 only ever throws IOException.
     */
    private IOException handlerException(Exception e) {
        if (e instanceof IOException) {
            return (IOException) e;
        }
        return new IOException(e);

    }

}
