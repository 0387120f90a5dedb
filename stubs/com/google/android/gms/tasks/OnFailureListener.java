/*
 * Stand-in for com.google.android.gms.tasks.OnFailureListener (Google Play services are not available in
 * this build): the listener interface Task calls on the main Looper.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
