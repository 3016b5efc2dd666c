package app.limiter;

import app.check.RequestCheck;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Process-wide record of failed requests per url. A url is refused while it has limitCount or
 * more failures within the last limitSeconds of its RequestCheck.
 */
public class RequestLimiter {

    private static final RequestLimiter instance = new RequestLimiter();

    /**
     * Failure times in milliseconds, oldest first, keyed by url.
     */
    private final Map<String, LinkedList<Long>> failures = new HashMap<>();

    public static RequestLimiter getInstance() {
        return instance;
    }

    public synchronized boolean isAllowed(RequestCheck check) {
        LinkedList<Long> times = failures.get(check.getUrl());
        if (times == null) {
            return true;
        }
        // Failures older than the window no longer count and are dropped.
        long windowStart = System.currentTimeMillis() - check.getLimitSeconds() * 1000L;
        while (!times.isEmpty() && times.getFirst() < windowStart) {
            times.removeFirst();
        }
        return times.size() < check.getLimitCount();
    }

    public synchronized void recordFailure(RequestCheck check) {
        LinkedList<Long> times = failures.get(check.getUrl());
        if (times == null) {
            times = new LinkedList<>();
            failures.put(check.getUrl(), times);
        }
        times.add(System.currentTimeMillis());
    }
}
