package app.callbacks;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback interface for operations that can either succeed or fail.
 * <p>
 * Usage Example:
 * <pre>
 * SuccessFailureCallback callback = new SuccessFailureCallback() {
 *     public void onSuccess(JSONArray data, JSONObject result) {
 *         // Handle success case
 *     }
 *     public void onFailure() {
 *         // Handle failure case
 *     }
 * };
 * </pre>
 */
public interface SuccessFailureCallback {
    /**
     * Called when an operation succeeds.
     *
     * @param data   The JSONArray containing data returned from the operation
     * @param result The JSONObject containing additional result details
     */
    void onSuccess(JSONArray data, JSONObject result);

    /**
     * Called when an operation fails.
     */
    void onFailure();
}
