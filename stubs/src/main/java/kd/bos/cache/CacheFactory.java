// Stand-in for the BOS platform's kd.bos.cache.CacheFactory: gives the common cache factory of this JVM.
package kd.bos.cache;

public final class CacheFactory {
    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    private CacheFactory() {
    }

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
