/*
 * Keeps values in a cache bounded by the summed size of its entries and evicts the least recently
 * used ones first. put adds the new item's sizeOf (1 by default) to a running total, subtracts the
 * size of any value it replaces, then trims back to maxSize. trimToSize removes entries from the
 * head of the access-ordered map and reports each one through onItemEvicted. get, put, remove and
 * trimToSize synchronize on the instance.
 */
package app.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T, Y> {
    private final Map<T, SizedValue<Y>> map;
    private final long initialMaxSize;
    private long maxSize;
    private long size;

    public LruCache(long maxSize) {
        // Passing true makes the map access-ordered, so get and put move an entry to the tail and
        // the least recently used entry sits at the head.
        this.map = new LinkedHashMap<>(100, 0.75f, true);
        this.initialMaxSize = maxSize;
        this.maxSize = maxSize;
    }

    private void trimToCurrentSize() {
        trimToSize(this.maxSize);
    }

    public void evictAll() {
        trimToSize(0);
    }

    @Nullable
    public synchronized Y get(@NonNull T key) {
        SizedValue result = (SizedValue) this.map.get(key);
        if (result != null) {
            return (Y) result.value;
        }
        return null;
    }

    public synchronized long getMaxSize() {
        return this.maxSize;
    }

    protected int sizeOf(@Nullable Y item) {
        return 1;
    }

    protected void onItemEvicted(@NonNull T key, @Nullable Y oldValue) {
    }

    @Nullable
    public synchronized Y put(@NonNull T key, @Nullable Y value) {
        int itemSize = sizeOf(value);
        // An item at least as large as the whole cache is never stored and is reported as evicted
        // at once. For example, with maxSize 1 and the default size of 1, every put is rejected
        // and returns null, and any existing entry for the key stays untouched.
        if (((long) itemSize) >= this.maxSize) {
            onItemEvicted(key, value);
            return null;
        }
        if (value != null) {
            this.size += (long) itemSize;
        }
        SizedValue<Y> previous = this.map.put(key,
                value == null ? null : new SizedValue<>(value, itemSize));
        
        if (previous != null) {
            this.size -= (long) previous.size;
            // The replaced value is reported only when it differs from the new one, so putting an
            // equal value again causes no eviction callback.
            if (!previous.value.equals(value)) {
                onItemEvicted(key, previous.value);
            }
        }
        trimToCurrentSize();
        return previous != null ? previous.value : null;
    }

    @Nullable
    public synchronized Y remove(@NonNull T key) {
        SizedValue removed = (SizedValue) this.map.remove(key);
        if (removed == null) {
            return null;
        }
        this.size -= (long) removed.size;
        return (Y) removed.value;
    }

    protected synchronized void trimToSize(long maxBytes) {
        // The head entry is evicted on each pass until the total fits. For example, maxSize 3 and
        // four items of size 1 give a total of 4, so one pass removes the oldest entry.
        while (this.size > maxBytes) {
            Iterator<Map.Entry<T, SizedValue<Y>>> iterator = this.map.entrySet().iterator();
            Map.Entry<T, SizedValue<Y>> last = iterator.next();
            SizedValue<Y> toRemove = last.getValue();
            this.size -= (long) toRemove.size;
            T key = last.getKey();
            iterator.remove();
            onItemEvicted(key, toRemove.value);
        }
    }

    static final class SizedValue<Y> {
        final Y value;
        final int size;

        SizedValue(Y value, int size) {
            this.value = value;
            this.size = size;
        }
    }
}
