/*
 * Supplies a tree with no descendants by returning the immutable empty set, so callers always get
 * a non-null result.
 */
package app.lifecycle;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * A {@link RequestManagerTree} that contains no relations.
 */
final class EmptyRequestManagerTree implements RequestManagerTree {
    @NonNull
    @Override
    public Set<RequestManager> getDescendants() {
        return Collections.emptySet();
    }
}
