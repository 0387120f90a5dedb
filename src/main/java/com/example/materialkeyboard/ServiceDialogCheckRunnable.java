/*
 * Runnable that calls RemoteControlManager.checkAndShowDialogs for the service it holds, so the
 * maintenance, update and announcement check can be posted to a Handler.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;

/** Runnable yang memanggil checkAndShowDialogs(service). */
class ServiceDialogCheckRunnable implements Runnable {
    final InputMethodService service;

    ServiceDialogCheckRunnable(InputMethodService s) {
        this.service = s;
    }

    @Override
    public void run() {
        RemoteControlManager.checkAndShowDialogs(service);
    }
}
