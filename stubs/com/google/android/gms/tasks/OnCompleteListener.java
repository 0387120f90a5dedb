/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services are not available in
 * this build): the listener interface Task calls on the main Looper.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
