/*
 * Holds the current profile and policy key; isValid is true only when both are non-null and
 * non-empty.
 */
package app.cache;

public class CacheBound {

    public String profile;

    public String policyKey;

    public boolean isValid() {
        boolean result = false;
        if (this.profile == null || this.profile.length() == 0 || this.policyKey == null
                || this.policyKey.length() == 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

}
