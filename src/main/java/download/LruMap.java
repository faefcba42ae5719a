package download;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps only specific number of entries in the map, and removes the most eldest entries.
 *
 */
public class LruMap extends LinkedHashMap {

    private final int maxSize;

    /**
     * Creates the map.
     *
     * @param maxSize Max number of entries to keep in map.
     */
    public LruMap(int maxSize) {
        // Capacity for maxSize + 1 entries, since each insertion briefly exceeds the limit before
        // the eldest entry is dropped.
        super(maxSize + 1);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // The map is insertion-ordered, so the eldest is the earliest inserted key. Reads, and
        // puts to an existing key, do not move it.
        return size() > maxSize;
    }
}
