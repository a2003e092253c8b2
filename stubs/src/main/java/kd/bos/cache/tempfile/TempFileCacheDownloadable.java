// Stand-in for the BOS platform's kd.bos.cache.tempfile.TempFileCacheDownloadable: a temp-file cache whose
// files can be downloaded.
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface TempFileCacheDownloadable {
    /** The file the request parameters name, or null when there is none (unknown or expired). */
    Content download(Map<String, String> params);

    /** A downloadable file. */
    interface Content {
        String getFilename();

        long getLength();

        InputStream getInputStream() throws IOException;
    }
}
