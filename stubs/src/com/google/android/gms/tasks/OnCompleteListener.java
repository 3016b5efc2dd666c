/* Stand-in for Play services' task listener (a push service is not rebuilt here). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
