package app.pool;

/**
 * Kept by each pooled object; FactoryPools marks it in use on acquire and released on release.
 */
public abstract class StateVerifier {
    /**
     * True when the object has been released to its pool, false while it is in use.
     */
    public abstract void setRecycled(boolean isRecycled);
}
