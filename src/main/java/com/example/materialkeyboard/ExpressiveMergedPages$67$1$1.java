package com.example.materialkeyboard;

import android.widget.Toast;

class ExpressiveMergedPages$67$1$1 implements Runnable {
    final String msg;

    final ExpressiveMergedPages$67$1 parent;
    final boolean ok;

    ExpressiveMergedPages$67$1$1(final ExpressiveMergedPages$67$1 $parent, final String $msg, final boolean $ok) { this.parent = $parent;
        this.msg = $msg;
        this.ok = $ok;
    }

    @Override
    public void run() {
        parent.outer.btnSend.setEnabled(true);
        parent.outer.tvSendStatus.setText(msg);
        if (ok) {
            parent.outer.etMsg.setText("");
            ExpressiveMergedPages.pendingFeedbackMediaUri = null;
            ExpressiveMergedPages.pendingFeedbackMediaName = "";
            parent.outer.tvAttach.setText("Belum ada screenshot / video rekaman layar yang dilampirkan");
            Toast.makeText(parent.outer.act, msg, 1).show();
        }
    }
}
