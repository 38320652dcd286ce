// A plain stand-in for the unavailable Play-services tasks package (com.google.android.gms:play-services-tasks),
// compiled with the app here: only what Push.java calls.
package com.google.android.gms.tasks;

/** A result that is already there: the stand-in's work completes at once and always succeeds. */
public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) { this.result = result; }

    public boolean isSuccessful() { return true; }

    public TResult getResult() { return result; }

    /** The task is complete already, so the listener is told at once, on the calling thread. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
