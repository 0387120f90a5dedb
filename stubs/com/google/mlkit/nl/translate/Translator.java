/*
 * Stand-in for com.google.mlkit.nl.translate.Translator (ML Kit is not available in this build):
 * the calls the project makes on a translation client; see Translation for what it does.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.Closeable;

public interface Translator extends Closeable {
    Task<Void> downloadModelIfNeeded(DownloadConditions conditions);

    Task<String> translate(String input);

    @Override
    void close();
}
