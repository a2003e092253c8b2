// Stand-in for the BOS platform's common cache factory (the type CacheFactory.getCommonCacheFactory() returns):
// hands out this JVM's one temp-file cache.
package kd.bos.cache;

import kd.bos.cache.tempfile.LocalTempFileCache;

public class CommonCacheFactory {
    private final TempFileCache tempFileCache = new LocalTempFileCache();

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
