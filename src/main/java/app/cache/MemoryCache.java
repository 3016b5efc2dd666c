/*
 * Holds the cells of one table in an access-ordered LinkedHashMap, bounded by LruMap when built
 * with a capacity, and keeps totalSize equal to the sum of the stored cell sizes. putCell and
 * getCell both lock on the instance. getCell's get calls move a hit to the most recent end, so
 * reads as well as writes decide which cell is evicted next. Status codes go back in the
 * response's time-cost field.
 */
package app.cache;

import app.http.MsaHttpResponse;
import app.log.FileLogger;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

    public final String tag = MemoryCache.class.getSimpleName();

    public LinkedHashMap<String, CacheBase.CacheEntry> cells;
    public int totalSize;

    /**
     * After each insertion, removeEldestEntry drops the least recently accessed entry once size
     * exceeds capacity. With capacity 2 and a and b stored, reading a and then adding c evicts b;
     * a capacity of 0 or less removes every new entry at once.
     */
    static class LruMap<K, V> extends LinkedHashMap<K, V> {

        private static final long serialVersionUID = 1L;

        private int capacity;

        LruMap(int capacity) {
            super(16, 0.75f, true);
            this.capacity = capacity;
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > capacity;
        }
    }

    /**
     * Without a capacity the map never evicts.
     */
    public MemoryCache() {
        this.cells = new LinkedHashMap<>(16, 0.75f, true);
        this.totalSize = 0;
    }

    public MemoryCache(int cap) {
        this.cells = new MemoryCache.LruMap<>(cap);
    }

    public int putCell(CacheBase.CacheEntry cell) {
        synchronized (this) {
            if (cell == null) {
                FileLogger.logError(tag, "The parameter cell is null,please check!");
                return 1000001;
            }
            if (this.cells.containsKey(cell.key)) {
                this.totalSize = (int) (this.totalSize - this.cells.get(cell.key).size);
                this.cells.remove(cell.key);
            }
            this.cells.put(cell.key, cell);
            // The full recount after put is what drops the size of any cell LruMap evicted during
            // put. Example: with capacity 2, a=10 and b=20 held and b least recent, putting c=5
            // evicts b and the recount gives 15.
            this.totalSize = 0;
            for (CacheBase.CacheEntry stored : this.cells.values()) {
                this.totalSize = (int) (this.totalSize + stored.size);
            }
            return 0;
        }
    }

    /**
     * The outcomes are: a missing cell gives 1000019, a cell with null data 1000034, an expired
     * cell 1000011, and otherwise 0 with the data as body; the body is null for every non-zero
     * code.
     */
    public MsaHttpResponse getCell(CachePolicy.UrlPolicy policy, String cellName, boolean checkAge) {
        synchronized (this) {
            MsaHttpResponse response = new MsaHttpResponse();
            int retCode = 0;
            String data = null;
            if (this.cells.containsKey(cellName)) {
                if (null != this.cells.get(cellName).data) {
                    if (checkAge) {
                        long curTime = System.currentTimeMillis() / 1000L;
                        FileLogger.logDebug(tag,
                                "cellName = " + cellName + ", curTime =" + curTime + ", updateTime = "
                                        + this.cells.get(cellName).updateTime + ", policy->maxage = "
                                        + policy.maxAge);
                        // Example: updateTime 1000 with maxAge 60 stays valid through curTime 1060
                        // and expires at 1061.
                        if (this.cells.get(cellName).updateTime + policy.maxAge < curTime) {
                            FileLogger.logError(tag, "return code is 1000011msasdk cached file is expired!");
                            retCode = 1000011;
                        } else {
                            data = this.cells.get(cellName).data;
                        }
                    } else {
                        data = this.cells.get(cellName).data;
                    }
                } else {
                    FileLogger.logError(tag, "return code is 1000034msasdk cached data is null!");
                    retCode = 1000034;
                }
            } else {
                FileLogger.logError(tag, "return code is 1000019msasdk do not find cache!");
                retCode = 1000019;
            }
            response.setBody(data);
            response.setTimeCost(retCode);
            return response;
        }
    }

}
