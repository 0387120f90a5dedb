package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ExtraCalcAction implements Function0<Unit> {
    @Override
    public Unit invoke() {
        InputMethodService service = ExtraRowHelper.getService();
        if (service != null) {
            CalculatorKeyboardHelper.openCalculator(service);
        }
        return Unit.INSTANCE;
    }
}
