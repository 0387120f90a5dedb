package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ExtraNoteAction implements Function0<Unit> {
    @Override
    public Unit invoke() {
        InputMethodService service = ExtraRowHelper.getService();
        if (service != null) {
            ScratchpadHelper.openScratchpad(service);
        }
        return Unit.INSTANCE;
    }
}
