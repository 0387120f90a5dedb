package com.example.materialkeyboard.host;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Android's SoundPool loads asset descriptors and files alike, tells its listener (on the main looper) each load done
 * and plays only what has loaded; Robolectric's takes paths only and never tells. This one takes both (an asset is
 * named by the app's asset at the same place in the APK), reports each load done (status 0) and prints each sound
 * played: {@code sound: sounds/p3/a.wav volume 0.50 rate 1.00}.
 */
@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {
    @RealObject private SoundPool pool;
    private final Map<Integer, String> names = new HashMap<>();   // the sounds loaded: id → asset name or path
    private final AtomicInteger streams = new AtomicInteger(1);
    private SoundPool.OnLoadCompleteListener listener;
    private static Map<String, String> assets;   // "start offset+length" in the APK → asset name

    @Implementation
    @Override
    protected int load(String path, int priority) {
        return new File(path).isFile() ? loaded(path, super.load(path, priority)) : 0;   // Android logs an error, gives 0
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        if (afd == null) return 0;
        String name = asset(afd);
        return loaded(name, super.load(name, priority));
    }

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) {
        listener = l;
        super.setOnLoadCompleteListener(l);
    }

    @Implementation(maxSdk = 33)   // the newer _play (with a player id) comes here too
    @Override
    protected int _play(int id, float left, float right, int priority, int loop, float rate) {
        String name;
        synchronized (names) { name = names.get(id); }
        if (name == null) return 0;   // as on Android: a sound not loaded (yet) doesn't play
        super._play(id, left, right, priority, loop, rate);
        System.out.println(String.format(Locale.ROOT, "sound: %s volume %.2f rate %.2f", name, left, rate));
        return streams.getAndIncrement();
    }

    @Implementation
    protected boolean unload(int id) {
        synchronized (names) { return names.remove(id) != null; }
    }

    /** Reports [id] loaded once load has returned, on the main looper as Android does; it plays from then on. */
    private int loaded(String name, int id) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (names) { names.put(id, name); }
            if (listener != null) listener.onLoadComplete(pool, id, 0);
        });
        return id;
    }

    /** The asset whose descriptor starts at the same place and has the same length (the app's assets, walked once). */
    private static synchronized String asset(AssetFileDescriptor afd) {
        if (assets == null) { assets = new HashMap<>(); walk(RuntimeEnvironment.getApplication().getAssets(), ""); }
        String at = afd.getStartOffset() + "+" + afd.getLength();
        return assets.getOrDefault(at, "asset at " + at);
    }

    private static void walk(AssetManager am, String dir) {
        String[] list;
        try { list = am.list(dir); } catch (IOException e) { return; }
        for (String n : list) {
            String p = dir.isEmpty() ? n : dir + "/" + n;
            try (AssetFileDescriptor fd = am.openFd(p)) { assets.put(fd.getStartOffset() + "+" + fd.getLength(), p); }
            catch (IOException folderOrCompressed) { walk(am, p); }
        }
    }
}
