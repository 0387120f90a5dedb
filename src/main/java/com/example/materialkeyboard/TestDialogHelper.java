/*
 * Builds a Dialog that can be shown from an input method service. It copies the service window's
 * token and uses the attached-dialog window type, since a window added without an activity needs a
 * token. If either window is null, the dialog is returned unconfigured.
 */
package com.example.materialkeyboard;

import android.app.Dialog;
import android.inputmethodservice.InputMethodService;
import android.view.Window;
import android.view.WindowManager;

public class TestDialogHelper {
    public static Dialog create(InputMethodService svc) {
        Dialog dialog = new Dialog(svc, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window window = dialog.getWindow();
        if (window != null && svc.getWindow() != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.token = svc.getWindow().getWindow().getAttributes().token;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return dialog;
    }
}
