/*
 * Per-table in-memory storage: read looks up a table by name and asks its MemoryCache for one
 * cell, while write creates the table on first use with the URL policy's capacity and stores the
 * entry there. totalSize is adjusted only by the change in the touched table's total, so it stays
 * equal to the sum of all MemoryCache totals only while write and removeTable are the only code
 * that changes it. read returns status codes in the response's time-cost field, and write returns
 * them as its int result.
 */
package app.cache;

import app.http.MsaHttpResponse;
import app.log.FileLogger;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a table name to its MemoryCache. totalSize follows each write's change of the table's own
 * total, evicted cells included, and shrinks by a table's own total when that table is removed.
 * writeToDisk does nothing here and returns 0.
 */
public class CacheBase {

    /**
     * One stored cell. key identifies it inside a table, updateTime is compared in seconds against
     * the policy's maxAge, and size is added into table totals; CacheStore fills size with the
     * payload's char length.
     */
    public static class CacheEntry {

        long updateTime;
        long size;
        String key;
        public String data;

        public CacheEntry(String key, long updateTime, long size, String data) {
            this.key = key;
            this.updateTime = updateTime;
            this.size = size;
            this.data = data;
        }
    }

    protected Map<String, MemoryCache> tables;
    protected int totalSize;

    public CacheBase() {
        tables = new HashMap<>();
        totalSize = 0;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int writeToDisk(String table, CacheEntry entry) {
        return 0;
    }

    public void removeTable(String url) {
        if (!this.tables.containsKey(url)) {
            return;
        }
        this.totalSize -= this.tables.get(url).totalSize;
        this.tables.remove(url);
    }

    public MsaHttpResponse read(CachePolicy.UrlPolicy urlPolicy, String secName, String cellName, boolean checkExpire) {
        MsaHttpResponse response = new MsaHttpResponse();
        FileLogger.logDebug(tag, "secName = " + secName + ", cellName =" + cellName + ", policy->maxAge=" + urlPolicy.maxAge);
        // A zero maxAge rejects the read before any lookup, even when checkExpire is false.
        if (urlPolicy.maxAge == 0) {
            FileLogger.logError(tag, "return code is 1000009msasdk policy age is zero!");
            response.setTimeCost(1000009);
            return response;
        }
        if (this.tables.containsKey(secName)) {
            return this.tables.get(secName).getCell(urlPolicy, cellName, checkExpire);
        }
        FileLogger.logError(tag, "return code is 1000019secName = " + secName
                + ", cellName =" + cellName + "can't find in memory table");
        response.setTimeCost(1000019);
        return response;
    }

    public int write(CachePolicy.UrlPolicy urlPolicy, String secId, CacheEntry entry) {
        FileLogger.logDebug(tag, "Start write data!");
        MemoryCache table = null;
        if (!this.tables.containsKey(secId)) {
            // Capacity comes from the policy only when the table is created, so later writes to
            // the same table keep the first capacity.
            table = new MemoryCache(urlPolicy.capacity);
            this.tables.put(secId, table);
        } else {
            table = this.tables.get(secId);
        }
        int oldSize = table.totalSize;
        int retCode = table.putCell(entry);
        if (0 != retCode) {
            return 1000022;
        }
        // Example: a totalSize of 500 with the table at 120 before the write and 150 after it,
        // counting any cell evicted on the way, gives 530.
        this.totalSize = this.totalSize - oldSize + table.totalSize;
        // The cell is already stored and counted when writeToDisk runs, so a non-zero code from it
        // still leaves the entry in the table.
        retCode = writeToDisk(secId, entry);
        if (0 != retCode) {
            FileLogger.logError(tag, "Write data to disk is falied, the return code is " + retCode);
            return retCode;
        }
        return 0;
    }

    public final static String tag = "g";

}
