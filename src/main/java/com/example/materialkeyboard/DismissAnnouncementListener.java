/*
 * Click handler for an announcement's dismiss button. It stores the announcement id under
 * dismissed_dialog_id in RemoteControlManager's preference file, then closes the service's
 * floating dialog, so checkAndShowDialogs skips that id later unless force_show is set.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.View;

/** Listener yang menyimpan id dialog yang ditutup lalu menutup dialog mengambang. */
class DismissAnnouncementListener implements View.OnClickListener {
    final InputMethodService service;
    final String dialogId;

    DismissAnnouncementListener(InputMethodService s, String id) {
        this.service = s;
        this.dialogId = id;
    }

    @Override
    public void onClick(View v) {
        service.getSharedPreferences(RemoteControlManager.PREF_NAME, android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("dismissed_dialog_id", dialogId)
                .apply();
        FloatingDialogHelper.dismissDialog(service);
    }
}
