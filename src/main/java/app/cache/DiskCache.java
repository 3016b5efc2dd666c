package app.cache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * A CacheBase whose entries are also written to disk, one file per cell under
 * profileDir/table/cell.
 */
public class DiskCache extends CacheBase {

    private final String profileDir;

    public DiskCache(String profileDir) {
        super();
        this.profileDir = profileDir;
    }

    /**
     * Returns 0 once the entry's data is in its file, or -1 if the file cannot be written; the caller
     * logs the failure.
     */
    @Override
    public int writeToDisk(String table, CacheEntry entry) {
        File cell = new File(new File(profileDir, table), entry.key);
        try {
            FileUtils.writeStringToFile(cell, entry.data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
