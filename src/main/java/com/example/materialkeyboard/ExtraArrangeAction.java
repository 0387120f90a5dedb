package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ExtraArrangeAction implements Function0<Unit> {
    public Unit invoke() {
        InputMethodService service = ExtraRowHelper.getService();
        if (service != null) {
            ToolbarArrangeHelper.openArrangePanel(service);
        }
        return Unit.INSTANCE;
    }
}
