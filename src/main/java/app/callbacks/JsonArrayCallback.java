package app.callbacks;

import org.json.JSONArray;

/**
 * Callback interface for JSON array data operations.
 * <p>
 * Usage Example:
 * <pre>
 * JsonArrayCallback callback = new JsonArrayCallback() {
 *     public void onResult(JSONArray result) {
 *         // Handle JSONArray result
 *     }
 * };
 * </pre>
 */
public interface JsonArrayCallback {
    /**
     * Called when JSON array data is retrieved.
     *
     * @param result The JSONArray containing the operation result
     */
    void onResult(JSONArray result);
}
