/*
 * Process-wide holder of named CachePolicy objects and the shared CacheLimits. getStats creates
 * default CacheLimits on its first call, so callers never get null, and getPolicy returns null for
 * an unknown key.
 */
package app.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyRegistry {

    public static final PolicyRegistry instance = new PolicyRegistry();

    private Map<String, CachePolicy> policies = new ConcurrentHashMap<>();

    public CachePolicy.CacheLimits stats = null;

    public static PolicyRegistry getInstance() {
        return instance;
    }

    public CachePolicy.CacheLimits getStats() {
        if (this.stats == null) {
            this.stats = new CachePolicy.CacheLimits();
        }
        return this.stats;
    }


    public CachePolicy getPolicy(String policyKey) {

        if (!this.policies.containsKey(policyKey)) {
            return null;
        }
        return this.policies.get(policyKey);
    }

}
