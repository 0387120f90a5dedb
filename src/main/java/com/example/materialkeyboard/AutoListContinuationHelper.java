/*
 * Offers bullet, checklist and Enter entry points for the input method: the first two have empty
 * bodies, and handleEnter always returns false.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

public class AutoListContinuationHelper {

    public static void toggleBullet(InputMethodService ims) {
        // stub
    }

    public static void insertChecklist(InputMethodService ims) {
        // stub
    }

    public static boolean handleEnter(InputMethodService ims, InputConnection ic) {
        return false;
    }
}
