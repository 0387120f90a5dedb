package com.example.materialkeyboard;

import android.widget.Toast;

class ExpressiveMergedPages$68$1 implements Runnable {

    final ExpressiveMergedPages$68 outer;

    ExpressiveMergedPages$68$1(final ExpressiveMergedPages$68 $outer) { this.outer = $outer;
    }

    @Override
    public void run() {
        Toast.makeText(outer.act, "Sinkronisasi Super Developer Cloud selesai!", 0).show();
    }
}
