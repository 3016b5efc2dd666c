package app.callbacks;

import ae.quavivik.elifeon.backend.managers.AuthorizationManager;

import org.json.JSONObject;

/**
 * Callback interface for authorization operations.
 */
public interface AuthorizationCallback {
    /**
     * Called when an authorization operation completes.
     *
     * @param type   The type of authorization result
     * @param result The JSONObject containing details about the authorization result
     */
    void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject result);
}
