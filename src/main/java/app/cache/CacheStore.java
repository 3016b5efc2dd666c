/*
 * Per-profile cache front end. Each profile name maps to a ProfileTable with a memory cache and a
 * disk cache, and curBound chooses the profile and policy key that read and write use. read
 * resolves the UrlPolicy and routes to the cache its mode selects. write checks the payload
 * against success keys, runs global and related cleanups, makes room through capacity checks that
 * may evict profiles, creates the profile's table if needed, stores the entry and recounts the
 * totals. memSize and diskSize are shared running sums that the clear, recycle and recalculate
 * methods keep equal to the tables' totals.
 */
package app.cache;

import app.check.RequestCheck;
import app.http.MsaHttpResponse;
import app.log.FileLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheStore {

    /**
     * Pairs the memory and disk caches of one profile; write passes tableDir + profile as the
     * DiskCache's profileId, while the map key stays the bare profile name.
     */
    public class ProfileTable {
        public CacheBase memCache;
        public DiskCache diskCache;

        public ProfileTable(String profileId) {
            this.memCache = new CacheBase();
            this.diskCache = new DiskCache(profileId);
        }
    }

    public Map<String, ProfileTable> profileTables = new ConcurrentHashMap<>();

    /**
     * Selects the profile and policy key for read and write; both refuse to work, with 1000018,
     * until it is valid.
     */
    public CacheBound curBound = new CacheBound();

    public String tableDir;

    public final String tag = CacheStore.class.getSimpleName();

    /**
     * Only 1 counts as running in isRunning; logStatus prints any other value as initializing.
     */
    public int status;

    /**
     * diskSize and memSize hold the sums of every profile's disk and memory totals; each method
     * that adds or removes a table or cell either adjusts them or recounts them.
     */
    public int diskSize;

    public int memSize;

    public CacheStore() {
        this.status = 0;
        this.diskSize = 0;
        this.memSize = 0;
        this.profileTables = new ConcurrentHashMap<>();
    }

    public int getDiskSize() {
        return diskSize;
    }

    public int getMemSize() {
        return memSize;
    }

    public boolean isRunning() {
        return this.status == 1;
    }

    /**
     * Example: memMaxSize 100, memSize 80 and bufferSize 30 give 110, so recycleUrls drops one
     * profile and recounts. If memSize is then 60, the write fits (90) and 0 is returned;
     * otherwise the result is 1000030.
     */
    public int checkMemCapacity(int bufferSize) {
        int maxSize = PolicyRegistry.getInstance().getStats().getMemMaxSize();
        if (this.memSize + bufferSize <= maxSize) {
            return 0;
        }
        int retcode = recycleUrls(false);
        if (retcode != 0) {
            FileLogger.logError(tag, "recycleUrls retCode=" + retcode);
        }
        if (this.memSize + bufferSize <= maxSize) {
            return 0;
        }
        return 1000030;
    }

    /**
     * Frees disk space in two stages and rechecks after each. First comes recycleProfiles, which
     * acts only above maxProfiles and spares the current profile; then recycleUrls, which drops a
     * profile whichever it is.
     */
    public int checkDiskCapacity(int bufferSize) {
        int maxSize = PolicyRegistry.getInstance().getStats().getDiskMaxSize();
        FileLogger.logDebug(tag, "The max size of cache in disk is " + maxSize);
        if (this.diskSize + bufferSize <= maxSize) {
            return 0;
        }
        int retCode = recycleProfiles();
        if (retCode != 0) {
            return -1;
        }
        if (this.diskSize + bufferSize <= maxSize) {
            return 0;
        }
        // Reached only if trimming the profile count did not free enough room.
        retCode = recycleUrls(true);
        if (retCode != 0) {
            FileLogger.logError("recycleUrls is failed ,retCode=" + retCode);
        }
        if (this.diskSize + bufferSize <= maxSize) {
            return 0;
        }
        FileLogger.logDebug(tag, "The cache in disk is up to max size , cannot write data!");
        return 1000030;
    }

    // mode 1 caches in memory, mode 2 on disk
    public int checkCapacity(CachePolicy policy, CachePolicy.UrlPolicy urlPolicy, int buffer) {
        int mode = urlPolicy.mode;
        if (mode == 1) {
            return checkMemCapacity(buffer);
        } else if (mode == 2) {
            return checkDiskCapacity(buffer);
        }
        // Any other mode returns 1000019 without checking space.
        return 1000019;
    }

    /**
     * diskSize is zeroed as well and then recounted together with the memory totals from every
     * table.
     */
    public synchronized void recalculateMemSize() {
        this.diskSize = 0;
        this.memSize = 0;
        for (Map.Entry<String, ProfileTable> entry : this.profileTables.entrySet()) {
            this.diskSize += entry.getValue().diskCache.getTotalSize();
            this.memSize += entry.getValue().memCache.getTotalSize();
        }
    }

    /**
     * Removes whichever profile the map's iterator yields first, which may be the current profile
     * and follows ConcurrentHashMap order rather than insertion order. It then recounts both
     * totals from the remaining profiles and returns 0 in every path.
     */
    public synchronized int recycleUrls(boolean onlyDisk) {
        FileLogger.logDebug(tag, "Enter [recycleUrls]");
        ArrayList<String> delList = new ArrayList<>();
        Iterator<Map.Entry<String, ProfileTable>> iterator = this.profileTables.entrySet().iterator();
        if (iterator.hasNext()) {
            delList.add(iterator.next().getKey());
        }

        // delList holds at most one name, so this only guards against an empty map.
        if (delList.size() - 1 >= 0) {
            FileLogger.logDebug(tag,
                    "[recycleProfiles]profile =" + delList.get(0) + " will be delete from cache ");
            this.profileTables.remove(delList.get(0));
        }
        this.diskSize = 0;
        this.memSize = 0;
        for (Map.Entry<String, ProfileTable> entry : this.profileTables.entrySet()) {
            this.diskSize += entry.getValue().diskCache.getTotalSize();
            this.memSize += entry.getValue().memCache.getTotalSize();
        }
        logStatus();
        return 0;
    }

    /**
     * Acts only when more than maxProfiles profiles exist, and removes at most one per call.
     * Example: with maxProfiles 2 and profiles A, B and C where B is current, it collects A and C,
     * removes whichever came first in iteration, and leaves two.
     */
    public synchronized int recycleProfiles() {
        FileLogger.logDebug(tag, "Enter [recycleProfiles]");
        ArrayList<String> delList = new ArrayList<>();
        int maxProfiles = PolicyRegistry.getInstance().getStats().getMaxProfiles();
        if (this.profileTables.size() <= maxProfiles) {
            return 0;
        }
        for (Map.Entry<String, ProfileTable> entry : this.profileTables.entrySet()) {
            // If curBound.profile is null, equals is false for every key, so every profile becomes
            // a candidate.
            if (!entry.getKey().equals(this.curBound.profile)) {
                delList.add(entry.getKey());
            }
        }
        if (delList.size() - 1 >= 0) {
            this.profileTables.remove(delList.get(0));
        }
        // The totals are recounted in full rather than reduced by the removed profile's sizes.
        this.diskSize = 0;
        this.memSize = 0;
        for (Map.Entry<String, ProfileTable> entry : this.profileTables.entrySet()) {
            this.diskSize += entry.getValue().diskCache.getTotalSize();
            this.memSize += entry.getValue().memCache.getTotalSize();
        }
        logStatus();
        return 0;
    }

    /**
     * Removes each named table from both caches of the profile and applies the change in each
     * cache's total to memSize and diskSize, so no full recount is needed. An empty list or an
     * unknown profile does nothing, and CacheBase.removeTable ignores names it does not hold.
     */
    public synchronized void clearUrls(String profile, ArrayList<String> secList) {
        FileLogger.logDebug(tag, "Enter [clearUrls] profile = " + profile + ",urlArray.count=%d" + secList.size());
        if (secList.size() == 0 || !this.profileTables.containsKey(profile)) {
            return;
        }
        FileLogger.logDebug(tag, "%Enter [clearUrl] profile = " + profile + "release origin memSize= " + this.memSize);
        for (int i = 0; i <= secList.size() - 1; i++) {
            FileLogger
                    .logDebug(tag, "%Enter [clearUrl] profile = " + profile + ",url=" + secList.get(i)+
                            " will be cleaned");
            // The totals are read before removal so the difference covers exactly what this table
            // held.
            int originDiskSize = this.profileTables.get(profile).diskCache.getTotalSize();
            int originMemSize = this.profileTables.get(profile).memCache.getTotalSize();
            this.profileTables.get(profile).memCache.removeTable(secList.get(i));
            this.profileTables.get(profile).diskCache.removeTable(secList.get(i));
            this.diskSize = this.diskSize - originDiskSize + this.profileTables.get(profile).diskCache.getTotalSize();
            this.memSize = this.memSize - originMemSize + this.profileTables.get(profile).memCache.getTotalSize();
        }
        FileLogger.logDebug(tag, "Enter [clearUrls] profile = " + profile + ", after release, memSize=" + this.memSize);
    }

    /**
     * Only the currently bound profile can be cleared; any other name, or a null bound profile,
     * ends in a NullPointerException.
     */
    public synchronized void clearProfile(String profile) {
        FileLogger.logDebug(tag, "Enter [clearProfile] profile = " + profile);
        if (!this.curBound.profile.equals(profile)) {
            throw new NullPointerException();
        }
        if (!this.profileTables.containsKey(profile)) {
            return;
        }
        // The totals are subtracted while the table is still in the map, because after removal its
        // sizes can no longer be read.
        this.memSize = this.memSize - this.profileTables.get(profile).memCache.getTotalSize();
        this.diskSize = this.diskSize - this.profileTables.get(profile).diskCache.getTotalSize();
        FileLogger
                .logDebug(tag, "%Enter [clearProfile] profile = " + profile + "release memSize= " + this.memSize);
        this.profileTables.remove(profile);
    }

    /**
     * The checks run in order: a valid bound, a policy for the bound key, then a UrlPolicy for
     * url. The checker then receives the policy's secName and cellName before the profile lookup,
     * so it runs even when the profile has no table. url names the table and urlBody the cell
     * inside it.
     */
    public MsaHttpResponse read(String url, String urlBody, RequestCheck sessionSpi, boolean checkage) {
        MsaHttpResponse response = new MsaHttpResponse();
        if (!curBound.isValid()) {
            FileLogger.logError(tag,
                    "return code is 1000018msasdk should switch profile first!");
            response.setTimeCost(1000018);
            return response;
        }
        CachePolicy policy = PolicyRegistry.getInstance().getPolicy(this.curBound.policyKey);
        if (null == policy) {
            FileLogger.logError(tag, "return code is 1000008msasdk find no policy!");
            response.setTimeCost(1000008);
            return response;
        }
        CachePolicy.UrlPolicy urlPolicy = policy.getUrlPolicy(url);
        if (null == urlPolicy) {
            FileLogger.logError(tag, "return code is 1000008msasdk find no urlpolicy!");
            response.setTimeCost(1000008);
            return response;
        }
        sessionSpi.applyUrlPolicy(urlPolicy.secName, urlPolicy.cellName, url);
        if (this.profileTables.containsKey(this.curBound.profile)) {
            ProfileTable curTable = this.profileTables.get(this.curBound.profile);
            // The mode picks the cache, whose read applies maxAge and returns the cell's status.
            if (urlPolicy.mode == 1) {
                return curTable.memCache.read(urlPolicy, url, urlBody, checkage);
            } else if (urlPolicy.mode == 2) {
                return curTable.diskCache.read(urlPolicy, url, urlBody, checkage);
            } else {
                FileLogger.logError(tag, "return code is 1000019, url = " + url
                        + ", urlPolicy->mode=" + urlPolicy.mode + ",  not in cache mode");
                response.setTimeCost(1000019);
                return response;
            }
        } else {
            FileLogger.logError(tag, "return code is 1000012msasdk find no profile!");
            response.setTimeCost(1000012);
            return response;
        }
    }

    /**
     * url names both the table and the policy, data becomes the cell key and msg the stored
     * payload; CacheManager.write passes its secId, cellId and data in that order.
     */
    public int write(String url, String data, String msg) {
        if (!this.curBound.isValid()) {
            return 1000018;
        }
        CachePolicy policy = PolicyRegistry.getInstance().getPolicy(this.curBound.policyKey);
        if (null == policy) {
            return 1000008;
        }
        CachePolicy.UrlPolicy urlPolicy = policy.getUrlPolicy(url);
        if (null == urlPolicy) {
            return 1000008;
        }
        // The payload is stored only if it contains one of the policy's success keys as a
        // substring; for example, keys ["ok"] accept any message containing ok.
        ArrayList<String> keyList = urlPolicy.successKeys;
        if (null == keyList || keyList.size() == 0) {
            return 1000024;
        }
        boolean flag = false;
        for (int i = 0; i < keyList.size(); i++) {
            if (msg.contains(keyList.get(i))) {
                FileLogger.logDebug(tag, "successKey =" + keyList.get(i) + " find in receive message success, url="
                        + url);
                flag = true;
                break;
            }
        }
        if (!flag) {
            return 1000025;
        }
        // An absent or empty global clean list ends the write with 1000001 before anything is
        // stored.
        ArrayList<String> clearUrls = PolicyRegistry.getInstance().getStats().globalCleanUrls;
        if (null == clearUrls || clearUrls.size() == 0) {
            return 1000001;
        }
        for (int i = 0; i <= clearUrls.size() - 1; i++) {
            if (url.equals(clearUrls.get(i))) {
                FileLogger.logDebug(tag, "global clean url = " + url + ", current profile="
                        + this.curBound.profile + " will be cleand");
                // Clearing happens before the capacity check, so the space it frees counts toward
                // the new entry.
                clearProfile(this.curBound.profile);
                break;
            }
        }
        Map<String, ArrayList<String>> clearProfiles = PolicyRegistry.getInstance().getStats().relatedUrls;
        if (clearProfiles.containsKey(url)) {
            FileLogger.logDebug(tag,
                    "relevant clean url = " + url + "current profile=" + this.curBound.profile
                            + ", relevant urls will be cleaned");
            // A URL listed among its own related URLs loses its table here and gets a new one when
            // the entry is written.
            clearUrls(this.curBound.profile, clearProfiles.get(url));
        }
        // The size checked is msg.length() in chars, the same value stored as the entry's size.
        int retCode = checkCapacity(policy, urlPolicy, msg.length());
        if (retCode != 0) {
            return retCode;
        }
        // The profile table is created only after the capacity check passes, so a refused first
        // write leaves no empty profile behind.
        if (!this.profileTables.containsKey(this.curBound.profile)) {
            String profileTable = this.tableDir + this.curBound.profile;
            ProfileTable curTable = new ProfileTable(profileTable);
            this.profileTables.put(this.curBound.profile, curTable);
        }
        // Seconds, to match the maxAge comparison in MemoryCache.getCell.
        long curTime = System.currentTimeMillis() / 1000L;
        CacheBase.CacheEntry entry = new CacheBase.CacheEntry(data, curTime, msg.length(), msg);
        CacheBase tempCache = null;
        if (urlPolicy.mode == 1) {
            tempCache = this.profileTables.get(this.curBound.profile).memCache;
        } else if (urlPolicy.mode == 2) {
            tempCache = this.profileTables.get(this.curBound.profile).diskCache;
        } else {
            return 1000008;
        }
        // The totals are recounted below even on a non-zero code, because the cache may already
        // hold the entry.
        retCode = tempCache.write(urlPolicy, url, entry);
        // Refreshes memSize and diskSize from the tables.
        recalculateMemSize();
        return retCode;
    }

    /**
     * Writes a debug dump of the totals, the status, the bound profile when one is set, and each
     * profile name.
     */
    public void logStatus() {
        long profileNum = this.profileTables.size();
        String statusStr = (status == 1 ? "running" : "initializing");
        FileLogger.logDebug(tag, "tableDir=" + this.tableDir + ", diskSize=" + this.diskSize + ", memSize="
                + this.memSize + ", status=" + statusStr + ", tablecount=" + profileNum);
        if (!(null == this.curBound.profile || this.curBound.profile.length() == 0)) {
            FileLogger.logDebug(tag, "curBound.profile=" + this.curBound.profile + ", curBound.policyKey="
                    + this.curBound.policyKey);
        }
        for (String key : this.profileTables.keySet()) {
            FileLogger.logDebug(tag, "profile=" + key + "in table");
        }
    }
}
