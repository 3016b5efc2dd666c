/*
 * Adds onSuccess for a typed result, so implementers must provide both onSuccess and onError.
 */
package callbacks;

public interface SuccessCallback<T> extends ErrorCallback {
    void onSuccess(T object);
}
