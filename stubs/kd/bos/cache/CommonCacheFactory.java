// Host platform stand-in: the result of CacheFactory.getCommonCacheFactory(); gives the temp-file cache.
package kd.bos.cache;

public class CommonCacheFactory {

    private final TempFileCache tempFileCache = new TempFileCache();

    CommonCacheFactory() {
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
