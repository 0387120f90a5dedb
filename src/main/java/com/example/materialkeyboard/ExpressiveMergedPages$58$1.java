package com.example.materialkeyboard;

import android.os.Handler;
import android.os.Looper;

import com.example.materialkeyboard.updates.AppUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ExpressiveMergedPages$58$1 implements Runnable {

    final ExpressiveMergedPages$58 outer;
    final AppUpdate upd;

    ExpressiveMergedPages$58$1(final ExpressiveMergedPages$58 $outer, final AppUpdate $upd) { this.outer = $outer;
        this.upd = $upd;
    }

    @Override
    public void run() {
        try {
            File out = new File(outer.act.getCacheDir(), "zboard_update_v" + upd.getVersionCode() + ".apk");
            HttpURLConnection conn = (HttpURLConnection) new URL(upd.getApkUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buffer = new byte[16384];
            long total = 0;
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                fos.write(buffer, 0, read);
                total += (long) read;
            }
            fos.flush();
            fos.close();
            in.close();
            new Handler(Looper.getMainLooper()).post(new ExpressiveMergedPages$58$1$1(this, total, out));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new ExpressiveMergedPages$58$1$2(this, e));
        }
    }
}
