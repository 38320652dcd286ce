// A plain stand-in for the unavailable Play-services tasks package (com.google.android.gms:play-services-tasks),
// compiled with the app here: only what Push.java calls.
package com.google.android.gms.tasks;

/** Told when a Task has completed. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
