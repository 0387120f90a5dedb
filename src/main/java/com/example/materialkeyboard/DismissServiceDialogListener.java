/*
 * Click handler that only closes the floating dialog of the input method service it was built
 * with, through FloatingDialogHelper.dismissDialog, and stores nothing.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.View;

/** Listener yang menutup dialog mengambang milik layanan. */
class DismissServiceDialogListener implements View.OnClickListener {
    final InputMethodService service;

    DismissServiceDialogListener(InputMethodService s) {
        this.service = s;
    }

    @Override
    public void onClick(View v) {
        FloatingDialogHelper.dismissDialog(service);
    }
}
