/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services are not available in
 * this build): the listener interface Task calls on the main Looper.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
