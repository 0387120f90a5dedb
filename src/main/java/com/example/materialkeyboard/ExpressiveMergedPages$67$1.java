package com.example.materialkeyboard;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ExpressiveMergedPages$67$1 implements Runnable {
    final String appVer;
    final String cat;
    final String devId;
    final Uri mediaUri;
    final String mediaName;
    final String msgText;

    final ExpressiveMergedPages$67 outer;

    ExpressiveMergedPages$67$1(final ExpressiveMergedPages$67 $outer, final String $cat, final String $devId, final String $appVer, final String $msgText, final Uri $mediaUri, final String $mediaName) { this.outer = $outer;
        this.cat = $cat;
        this.devId = $devId;
        this.appVer = $appVer;
        this.msgText = $msgText;
        this.mediaUri = $mediaUri;
        this.mediaName = $mediaName;
    }

    @Override
    public void run() {
        boolean ok;
        String msg;
        try {
            String boundary = "----ZBoardFb" + System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) new URL("https://feedback.example/api/feedback").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            ExpressiveMergedPages.writeFormField(out, boundary, "category", cat);
            ExpressiveMergedPages.writeFormField(out, boundary, "device_id", devId);
            ExpressiveMergedPages.writeFormField(out, boundary, "app_version", appVer);
            ExpressiveMergedPages.writeFormField(out, boundary, "message", msgText);

            if (mediaUri != null) {
                String mime = outer.act.getContentResolver().getType(mediaUri);
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                String fileName = mediaName;
                if (fileName == null || fileName.isEmpty()) {
                    fileName = mime.startsWith("video/") ? "screen_bug.mp4" : "screenshot.jpg";
                }
                InputStream fis = outer.act.getContentResolver().openInputStream(mediaUri);
                if (fis != null) {
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\"" + fileName.replace("\"", "") + "\"\r\n");
                    out.writeBytes("Content-Type: " + mime + "\r\n\r\n");
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int read = fis.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    fis.close();
                    out.writeBytes("\r\n");
                }
            }
            out.writeBytes("--" + boundary + "--\r\n");
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            ok = code >= 200 && code < 300;
            msg = ok ? "✅ Kritik & saran berhasil terkirim ke Super Developer Website!" : "Gagal (HTTP " + code + ")";
            conn.disconnect();
        } catch (Exception e) {
            ok = false;
            msg = "Gagal mengirim: " + e.getMessage();
        }
        new Handler(Looper.getMainLooper()).post(new ExpressiveMergedPages$67$1$1(this, msg, ok));
    }
}
