package listeners;

/**
 * Receives a yes/no answer.
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
