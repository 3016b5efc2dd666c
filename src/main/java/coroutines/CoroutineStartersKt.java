/*
 * Starts or resumes Kotlin coroutines so that they run on the dispatcher of their context, and
 * sends any startup failure to a completion continuation. Each starter wraps its continuation with
 * intercepted and resumes it with Unit through resumeCancellableWith. When anything in that path
 * throws, resumeWithException completes the completion with a failure Result. It then rethrows the
 * same throwable unchecked, so the caller sees the failure too. The $default method applies the
 * default for onCancellation before delegating.
 */
package coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineStartersKt {

    // Completes the continuation with the failure, then rethrows it to the caller.
    private static final void resumeWithExceptionImpl(Continuation<?> $this$resumeWithExceptionImpl, Throwable exception) {
        Result.Companion companion = Result.Companion;
        $this$resumeWithExceptionImpl.resumeWith(ResultKt.createFailure(exception));
        // sneakyThrow throws before it can return; the throw keyword only ends the method for flow
        // analysis, so no return value is needed.
        throw sneakyThrow(exception);
    }

    public static final void resumeWithException(Continuation<?> $this$resumeWithException, Throwable exception) {
        resumeWithExceptionImpl($this$resumeWithException, exception);
    }

    /**
     * Resumes an existing continuation instead of building one; completion receives a failure only
     * if resuming throws.
     */
    public static final void resumeCoroutine(Continuation<? super Unit> resumeCoroutine, Continuation<?> completion) {
        try {
            // intercepted lets the context's dispatcher choose where the resumed code runs, rather
            // than running it directly in this call.
            Continuation continuation = IntrinsicsKt.intercepted(resumeCoroutine);
            Result.Companion companion = Result.Companion;
            // A null onCancellation means no handler. Unit.INSTANCE serves as a successful Result
            // because a success is the bare value.
            DispatchedContinuationKt.resumeCancellableWith(continuation, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * createCoroutineUnintercepted turns the suspend lambda into a continuation whose final result
     * goes to completion; resuming it with Unit starts the body.
     */
    public static final <T> void startCoroutine(Function1<? super Continuation<? super T>, ?> startCoroutine, Continuation<? super T> completion) {
        try {
            Continuation continuation = IntrinsicsKt.intercepted(
                    IntrinsicsKt.createCoroutineUnintercepted(startCoroutine, completion)
            );
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(continuation, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * Works like startCoroutine, except that receiver becomes the lambda's receiver and
     * onCancellation is passed on to resumeCancellableWith.
     */
    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ?> startCoroutine, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation continuation = IntrinsicsKt.intercepted(
                    IntrinsicsKt.createCoroutineUnintercepted(startCoroutine, receiver, completion)
            );
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(continuation, Unit.INSTANCE, onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static void startCoroutineWithReceiver$ExceptionsKt__CoroutineStartersKt$default(Function2 startCoroutine, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        // When mask has bit value 4 set, onCancellation is replaced with null before delegating;
        // marker is not read.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(startCoroutine, receiver, completion, onCancellation);
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged,
        // checked or not; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
