/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services are not available in this
 * build): a result that completes later, made and completed through TaskCompletionSource. Success,
 * failure and completion listeners are called on the main Looper, after completion (posted, so
 * never inside the call that adds or completes).
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final ArrayList<Runnable> waiting = new ArrayList<>();

    Task() {}

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenDone(new Runnable() {
            @Override public void run() {
                if (exception == null) listener.onSuccess(result);
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(new Runnable() {
            @Override public void run() {
                if (exception != null) listener.onFailure(exception);
            }
        });
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        final Task<TResult> self = this;
        return whenDone(new Runnable() {
            @Override public void run() {
                listener.onComplete(self);
            }
        });
    }

    private synchronized Task<TResult> whenDone(Runnable r) {
        if (complete) MAIN.post(r);
        else waiting.add(r);
        return this;
    }

    synchronized void finish(TResult value, Exception error) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = error;
        for (Runnable r : waiting) MAIN.post(r);
        waiting.clear();
    }
}
