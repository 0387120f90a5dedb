/*
 * Returns a fixed greeting and does not use the Context passed in.
 */
package com.example.materialkeyboard;

import android.content.Context;

public class Sample {
    public static String get(Context context) {
        return "Hello from Android Sample";
    }
}
