/*
 * Stand-in for com.google.mlkit.common.model.RemoteModelManager (ML Kit is not available in this
 * build). It keeps the process-wide set of translation languages whose "model" the stand-in
 * Translator has downloaded, lists them and deletes them; answers come as Tasks on the main Looper.
 */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private static final Set<String> downloaded = new LinkedHashSet<>();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> modelType) {
        TaskCompletionSource<Set<T>> src = new TaskCompletionSource<>();
        Set<T> out = new HashSet<>();
        if (modelType == TranslateRemoteModel.class) {
            for (String lang : languages()) out.add((T) new TranslateRemoteModel.Builder(lang).build());
        }
        src.setResult(out);
        return src.getTask();
    }

    public Task<Void> deleteDownloadedModel(RemoteModel model) {
        TaskCompletionSource<Void> src = new TaskCompletionSource<>();
        synchronized (downloaded) {
            downloaded.remove(model.getModelName());
        }
        src.setResult(null);
        return src.getTask();
    }

    /** Marks a language's model as present (called by the stand-in Translator's download). */
    public static void markDownloaded(String language) {
        synchronized (downloaded) {
            downloaded.add(language);
        }
    }

    public static boolean isDownloaded(String language) {
        synchronized (downloaded) {
            return downloaded.contains(language);
        }
    }

    private static Set<String> languages() {
        synchronized (downloaded) {
            return new LinkedHashSet<>(downloaded);
        }
    }
}
