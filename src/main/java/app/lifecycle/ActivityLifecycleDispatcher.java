/*
 * Fans lifecycle events out to registered listeners and remembers whether it is started or
 * destroyed. start, stop and destroy update that state first and then notify the listeners, while
 * addListener replays the current state to a newcomer so late registrants catch up.
 */
package app.lifecycle;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

class ActivityLifecycleDispatcher implements Lifecycle {

    /**
     * Listeners are held weakly.
     */
    private final Set<LifecycleListener> lifecycleListeners = Collections.newSetFromMap(
            new WeakHashMap<LifecycleListener, Boolean>());

    /**
     * Cleared again by stop; destroy leaves it unchanged, but isDestroyed takes priority in
     * addListener.
     */
    private boolean isStarted;
    private boolean isDestroyed;

    @Override
    public void removeListener(@NonNull LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public void addListener(@NonNull LifecycleListener listener) {
        lifecycleListeners.add(listener);

        // A destroyed dispatcher reports onDestroy even if it was started, and one that was never
        // started reports onStop.
        if (isDestroyed) {
            listener.onDestroy();
        } else if (isStarted) {
            listener.onStart();
        } else {
            listener.onStop();
        }
    }

    void destroy() {
        isDestroyed = true;
        // Iterating a snapshot lets a listener add or remove listeners inside its callback without
        // disturbing the loop.
        for (LifecycleListener lifecycleListener : Util.getSnapshot(lifecycleListeners)) {
            lifecycleListener.onDestroy();
        }
    }

    void start() {
        isStarted = true;
        for (LifecycleListener lifecycleListener : Util.getSnapshot(lifecycleListeners)) {
            lifecycleListener.onStart();
        }
    }

    void stop() {
        isStarted = false;
        for (LifecycleListener lifecycleListener : Util.getSnapshot(lifecycleListeners)) {
            lifecycleListener.onStop();
        }
    }
}
