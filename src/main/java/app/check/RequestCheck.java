package app.check;

/**
 * Rate-limit settings of one request, filled from its url policy when the cache is read. The limit
 * is on only when both values are positive; RequestLimiter then refuses the url once it has failed
 * limitCount times within limitSeconds.
 */
public class RequestCheck {

    private int limitCount;

    private int limitSeconds;

    private String url;

    public void applyUrlPolicy(int limitCount, int limitSeconds, String url) {
        this.limitCount = limitCount;
        this.limitSeconds = limitSeconds;
        this.url = url;
    }

    public boolean isLimitEnabled() {
        return limitCount > 0 && limitSeconds > 0;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public int getLimitSeconds() {
        return limitSeconds;
    }

    public String getUrl() {
        return url;
    }
}
