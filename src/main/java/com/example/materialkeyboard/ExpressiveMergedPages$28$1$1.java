package com.example.materialkeyboard;

import android.widget.Toast;

class ExpressiveMergedPages$28$1$1 implements Runnable {

    final ExpressiveMergedPages$28$1 parent;
    final boolean ok;

    ExpressiveMergedPages$28$1$1(final ExpressiveMergedPages$28$1 $parent, final boolean $ok) { this.parent = $parent;
        this.ok = $ok;
    }

    @Override
    public void run() {
        Toast.makeText(parent.outer.act, ok ? "Kamus offline siap digunakan!" : "Kamus bawaan ZBoard sudah aktif.", 0).show();
    }
}
