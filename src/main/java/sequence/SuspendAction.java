/*
 * Action that takes a value and a continuation and returns an Object result.
 */
package sequence;

import coroutine.Continuation;
import kotlin.Unit;

public abstract class SuspendAction<T> {
   public abstract Object process(final T value, Continuation<? super Unit> completion);
}
