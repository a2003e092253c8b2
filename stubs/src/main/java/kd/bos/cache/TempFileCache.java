// Stand-in for the BOS platform's kd.bos.cache.TempFileCache: keeps files for a while under an id.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /**
     * Stores the stream's bytes as fileName for timeoutSeconds and returns the id they are downloaded by
     * (parameter "id"); an I/O failure is thrown as java.io.UncheckedIOException.
     */
    String save(String fileName, InputStream in, int timeoutSeconds);
}
