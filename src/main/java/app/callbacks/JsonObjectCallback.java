package app.callbacks;

import org.json.JSONObject;

/**
 * Callback interface for JSON object data operations.
 * <p>
 * Usage Example:
 * <pre>
 * JsonObjectCallback callback = new JsonObjectCallback() {
 *     public void onResult(JSONObject result) {
 *         // Handle JSONObject result
 *     }
 * };
 * </pre>
 */
public interface JsonObjectCallback {
    /**
     * Called when JSON object data is retrieved.
     *
     * @param result The JSONObject containing the operation result
     */
    void onResult(JSONObject result);
}
