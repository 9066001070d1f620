// Stands in for the support library's LruCache (android-priority-jobqueue links against it; the
// support library is not on Maven Central): the same cache as the platform's android.util.LruCache.
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
