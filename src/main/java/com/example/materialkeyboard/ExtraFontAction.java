package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ExtraFontAction implements Function0<Unit> {
    @Override
    public Unit invoke() {
        InputMethodService service = ExtraRowHelper.getService();
        if (service != null) {
            UnicodeFontConverter.showFontBar(service);
        }
        return Unit.INSTANCE;
    }
}
