/*
 * Ignores its argument and returns Unit.INSTANCE.
 */
package com.example.materialkeyboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AnimesUploadTileNoOp implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }
}
