package ae.quavivik.elifeon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.cache.CacheBase;
import app.cache.CacheManager;
import app.cache.CachePolicy;
import app.cache.DiskCache;
import app.cache.MemoryCache;
import app.check.RequestCheck;
import app.http.MsaHttpResponse;
import app.limiter.RequestLimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the response cache (app/cache) and the request limiter (app/limiter) under the
 * tracker's HTTP stack (app/http MsaHttpEngine). Nothing in the program starts the cache (no code sets
 * it initialized or gives it a policy), so there every read misses, MsaHttpEngine sends the request,
 * and the limiter, which acts only on limits the cache's url policy fills in, never refuses.
 */
public class CacheLimiterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void theCacheNothingStartsMissesEveryReadAndTakesNoWrite() {
        RequestCheck check = new RequestCheck();
        MsaHttpResponse read = CacheManager.getInstance().readCache("url", "body", check, true);
        assertEquals(1000014, read.getResultCode());     // not 0, which MsaHttpEngine takes as a hit
        assertNull(read.getBody());
        assertEquals(1000014, CacheManager.getInstance().writeCache("url", "body", "{\"retcode\":0}"));
        assertFalse(check.isLimitEnabled());
    }

    @Test
    public void aUrlIsRefusedWhileItsFailuresWithinTheWindowReachTheLimit() throws Exception {
        RequestCheck check = new RequestCheck(), other = new RequestCheck(), off = new RequestCheck();
        check.applyUrlPolicy(2, 1, "http://tracker/a");
        other.applyUrlPolicy(2, 1, "http://tracker/b");
        off.applyUrlPolicy(2, 0, "http://tracker/c");
        assertTrue(check.isLimitEnabled());
        assertFalse(off.isLimitEnabled());               // a limit needs both a count and a window
        RequestLimiter limiter = RequestLimiter.getInstance();
        limiter.recordFailure(check);
        assertTrue(limiter.isAllowed(check));
        limiter.recordFailure(check);
        assertFalse(limiter.isAllowed(check));
        assertTrue(limiter.isAllowed(other));            // failures count per url
        Thread.sleep(1100);                               // both failures leave the 1 s window
        assertTrue(limiter.isAllowed(check));
    }

    @Test
    public void aTableDropsItsLeastRecentlyUsedCellBeyondItsCapacity() throws Exception {
        CachePolicy.UrlPolicy policy = policy(2, 60);
        MemoryCache table = new MemoryCache(2);
        table.putCell(cell("a", 0, "A"));
        table.putCell(cell("b", 0, "B"));
        table.getCell(policy, "a", false);              // a is used again, so b is now the oldest
        table.putCell(cell("c", 0, "C"));
        assertEquals(1000019, table.getCell(policy, "b", false).getResultCode());
        assertEquals("A", table.getCell(policy, "a", false).getBody());
        assertEquals("C", table.getCell(policy, "c", false).getBody());
    }

    @Test
    public void aCellIsServedUntilItOutlivesMaxAgeAndAZeroMaxAgeServesNone() throws Exception {
        CachePolicy.UrlPolicy policy = policy(10, 60);
        CacheBase tables = new CacheBase();
        tables.write(policy, "url", cell("fresh", 50, "F"));
        tables.write(policy, "url", cell("stale", 70, "S"));
        assertEquals("F", tables.read(policy, "url", "fresh", true).getBody());
        MsaHttpResponse stale = tables.read(policy, "url", "stale", true);
        assertEquals(1000011, stale.getResultCode());
        assertNull(stale.getBody());
        assertEquals("S", tables.read(policy, "url", "stale", false).getBody());
        assertEquals(1000019, tables.read(policy, "other", "fresh", true).getResultCode());
        assertEquals(1000009, tables.read(policy(10, 0), "url", "fresh", false).getResultCode());
    }

    @Test
    public void aDiskTableAlsoWritesEachCellToItsFile() throws Exception {
        DiskCache disk = new DiskCache(dir.getRoot().getPath());
        assertEquals(0, disk.write(policy(10, 60), "url", cell("body", 0, "{\"retcode\":0}")));
        File file = new File(dir.getRoot(), "url/body");
        assertEquals("{\"retcode\":0}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("{\"retcode\":0}", disk.read(policy(10, 60), "url", "body", true).getBody());
    }

    /** A cell written secondsAgo. */
    private static CacheBase.CacheEntry cell(String key, long secondsAgo, String data) {
        return new CacheBase.CacheEntry(key, System.currentTimeMillis() / 1000 - secondsAgo, data.length(), data);
    }

    /** A url policy keeping capacity cells for maxAge seconds; its fields are the cache's own. */
    private static CachePolicy.UrlPolicy policy(int capacity, int maxAge) throws Exception {
        CachePolicy.UrlPolicy policy = new CachePolicy.UrlPolicy();
        for (String field : new String[]{"capacity", "maxAge"}) {
            java.lang.reflect.Field f = CachePolicy.UrlPolicy.class.getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(policy, field.equals("capacity") ? capacity : maxAge);
        }
        return policy;
    }
}
