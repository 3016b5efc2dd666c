package app.lifecycle;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestManager;

import java.util.Set;

/**
 * Relates a {@link RequestManager} to its descendants.
 */
public interface RequestManagerTree {
    /**
     * Returns the {@link RequestManager}s that descend from this tree.
     */
    @NonNull
    Set<RequestManager> getDescendants();
}
