package app.lifecycle;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.io.CollectionCopies;

class ActivityLifecycleDispatcher implements LifecycleRegistry {

    /**
     * Listeners are held weakly.
     */
    private final Set<LifecycleCallbacks> lifecycleListeners = Collections.newSetFromMap(
            new WeakHashMap<LifecycleCallbacks, Boolean>());

    private boolean isStarted;
    private boolean isDestroyed;

    @Override
    public void removeListener(@NonNull LifecycleCallbacks listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public void addListener(@NonNull LifecycleCallbacks listener) {
        lifecycleListeners.add(listener);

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
        for (LifecycleCallbacks lifecycleListener : CollectionCopies.snapshot(lifecycleListeners)) {
            lifecycleListener.onDestroy();
        }
    }

    void start() {
        isStarted = true;
        for (LifecycleCallbacks lifecycleListener : CollectionCopies.snapshot(lifecycleListeners)) {
            lifecycleListener.onStart();
        }
    }

    void stop() {
        isStarted = false;
        for (LifecycleCallbacks lifecycleListener : CollectionCopies.snapshot(lifecycleListeners)) {
            lifecycleListener.onStop();
        }
    }
}
