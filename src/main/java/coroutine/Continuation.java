package coroutine;

/**
 * Callback interface for resuming suspended work.
 */
public interface Continuation<T> {
    BaseScreen getContext();

    /**
     * The result is an untyped Object, so receivers must cast to T themselves.
     */
    void resumeWith(Object result);
}
