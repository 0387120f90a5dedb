package com.example.materialkeyboard;

import android.widget.TextView;

import com.example.materialkeyboard.updates.AppUpdate;
import com.example.materialkeyboard.updates.UpdateResult;

import java.util.Locale;

class ExpressiveMergedPages$57$1$1 implements Runnable {

    final ExpressiveMergedPages$57$1 parent;
    final UpdateResult res;

    ExpressiveMergedPages$57$1$1(final ExpressiveMergedPages$57$1 $parent, final UpdateResult $res) { this.parent = $parent;
        this.res = $res;
    }

    @Override
    public void run() {
        if (res instanceof UpdateResult.Ok) {
            AppUpdate update = ((UpdateResult.Ok) res).getUpdate();
            if (update != null) {
                parent.outer.foundUpdate[0] = update;
                parent.outer.tvStatus.setText(String.format(Locale.US, "Pembaruan tersedia: v%s (Build %d • %.1f MB)\n\n%s", new Object[]{update.getVersionName(), update.getVersionCode(), Double.valueOf(((double) update.getSizeBytes()) / 1048576.0d), update.getNotes()}));
                parent.outer.btnAction.setText("Download & Install v" + update.getVersionName());
                return;
            }
            parent.outer.foundUpdate[0] = null;
            parent.outer.tvStatus.setText("ZBoard Anda sudah menggunakan versi terbaru! Sinkronisasi TiDB Cloud aktif & hemat kuota.");
            parent.outer.btnAction.setText("Check Again");
        } else if (res instanceof UpdateResult.Fail) {
            parent.outer.tvStatus.setText("Gagal memeriksa update: " + ((UpdateResult.Fail) res).getReason());
            parent.outer.btnAction.setText("Retry");
        }
    }
}
