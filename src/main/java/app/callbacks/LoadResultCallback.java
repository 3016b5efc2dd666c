package app.callbacks;

/**
 * Callback interface for load operations that report results.
 */
public interface LoadResultCallback {
    /**
     * Called when a load operation completes.
     *
     * @param result The result code of the load operation
     */
    void onLoadResult(int result);
}
