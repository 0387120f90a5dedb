/*
 * Click handler that opens the stored URL as an ACTION_VIEW intent started from the input method
 * service. FLAG_ACTIVITY_NEW_TASK is added because a service has no activity task of its own, and
 * any failure, such as a null URL or no app to handle it, is swallowed.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.View;

/** Listener yang membuka action URL lewat intent VIEW. */
class OpenActionUrlListener implements View.OnClickListener {
    final String actUrl;
    final InputMethodService service;

    OpenActionUrlListener(String url, InputMethodService s) {
        this.actUrl = url;
        this.service = s;
    }

    @Override
    public void onClick(View v) {
        try {
            android.content.Intent i = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, android.net.Uri.parse(actUrl));
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(i);
        } catch (Throwable ignored) {}
    }
}
