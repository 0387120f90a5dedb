/*
 * Builds the upload tile by passing its Context argument to
 * VideoBgSettingsBuilder.createAnimesUploadTile.
 */
package com.example.materialkeyboard;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class AnimesUploadTileFactory implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        return VideoBgSettingsBuilder.createAnimesUploadTile((Context) obj);
    }
}
