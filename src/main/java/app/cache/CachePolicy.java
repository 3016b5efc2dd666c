/*
 * Configuration types. UrlPolicy describes how one URL's responses are cached, and CacheLimits
 * carries global size limits and cleanup lists. CachePolicy maps URLs to UrlPolicy and is found by
 * CacheStore through PolicyRegistry.
 */
package app.cache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachePolicy {

    public static class UrlPolicy {
        int capacity;
        int maxAge;
        int secName;
        int cellName;
        /**
         * mode 1 selects the memory cache and mode 2 the disk cache; CacheStore rejects any other
         * value.
         */
        int mode;
        /**
         * At least one of these strings must appear in a payload for CacheStore.write to store it.
         */
        ArrayList<String> successKeys;
    }

    public static class CacheLimits {
        ArrayList<String> urls;

        /**
         * A write to any URL in this list first clears the whole current profile.
         */
        ArrayList<String> globalCleanUrls;

        /**
         * Maps a URL to the other tables of the current profile that a write to it clears.
         */
        Map<String, ArrayList<String>> relatedUrls;

        int memMaxSize;

        int diskMaxSize;

        int maxProfiles;

        public CacheLimits() {
            this.urls = new ArrayList<>();
            this.globalCleanUrls = new ArrayList<>();
            this.relatedUrls = new ConcurrentHashMap<>();
            // With these zero limits, any write with a non-empty payload fails the capacity check
            // until real limits are set.
            this.memMaxSize = 0;
            this.diskMaxSize = 0;
            this.maxProfiles = 0;
        }

        public int getDiskMaxSize() {
            return diskMaxSize;
        }

        public int getMemMaxSize() {
            return memMaxSize;
        }

        public int getMaxProfiles() {
            return maxProfiles;
        }
    }

    public Map<String, UrlPolicy> urlPolicies;
    public boolean enabled;

    public CachePolicy() {
        urlPolicies = new ConcurrentHashMap<>();
        enabled = true;
    }

    /**
     * Returns null for a URL that has no policy.
     */
    public UrlPolicy getUrlPolicy(String secId) {
        if (this.urlPolicies.containsKey(secId)) {
            return this.urlPolicies.get(secId);
        } else {
            return null;
        }
    }

}
