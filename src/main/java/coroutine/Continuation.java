/*
 * Resumes a suspended computation: exposes its CoroutineContext and accepts the result.
 */
package coroutine;

import kotlin.coroutines.CoroutineContext;

public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
