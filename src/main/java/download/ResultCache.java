package download;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

/**
 * Keeps cache of past {@link download.DownloadResult}s. An ID is used to identify a particular result.
 *
 */
public class ResultCache {

    /**
     * Weak, so once no caller holds the cache it may be garbage collected, losing all stored
     * results. getInstance then creates an empty one.
     */
    private static WeakReference instance;
    /**
     * Holds at most five results; older IDs drop out in insertion order.
     */
    private final Map results = Collections.synchronizedMap(new LruMap(5));

    private ResultCache() { }

    /**
     * Returns shared instance of result cache.
     */
    public static synchronized ResultCache getInstance() {
        ResultCache cache = instance != null ? (ResultCache) instance.get() : null;
        if (cache != null) {
            return cache;
        }
        instance = new WeakReference(cache = new ResultCache());
        return cache;
    }

    /**
     * Gets cached download result. The entry is not removed.
     *
     * @return Download result or {@code null} if there was no such value.
     */
    public DownloadResult getResult(int id) {
        return (DownloadResult) results.get(id);
    }

    /**
     * Puts result of download identified with specified {@code id}.
     */
    public void putResult(int id, DownloadResult result) {
        results.put(id, result);
    }
}
