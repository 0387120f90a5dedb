package com.example.materialkeyboard;

class ExpressiveMergedPages$58$1$2 implements Runnable {

    final ExpressiveMergedPages$58$1 parent;
    final Exception error;

    ExpressiveMergedPages$58$1$2(final ExpressiveMergedPages$58$1 $parent, final Exception $error) { this.parent = $parent;
        this.error = $error;
    }

    @Override
    public void run() {
        parent.outer.btnAction.setEnabled(true);
        parent.outer.tvStatus.setText("Gagal mengunduh APK: " + error.getMessage());
    }
}
