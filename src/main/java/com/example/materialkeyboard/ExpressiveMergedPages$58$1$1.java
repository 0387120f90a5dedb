package com.example.materialkeyboard;

import java.io.File;
import java.util.Locale;

class ExpressiveMergedPages$58$1$1 implements Runnable {

    final ExpressiveMergedPages$58$1 parent;
    final File ready;
    final long bytes;

    ExpressiveMergedPages$58$1$1(final ExpressiveMergedPages$58$1 $parent, final long $bytes, final File $ready) { this.parent = $parent;
        this.bytes = $bytes;
        this.ready = $ready;
    }

    @Override
    public void run() {
        parent.outer.btnAction.setEnabled(true);
        parent.outer.tvStatus.setText(String.format(Locale.US, "Unduhan selesai (%.1f MB). Membuka installer...", Double.valueOf(((double) bytes) / 1048576.0d)));
        AppUpdateInstallerHelper.installApk(parent.outer.act, ready);
    }
}
