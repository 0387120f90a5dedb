package com.example.materialkeyboard;

import android.widget.Toast;

class ExpressiveMergedPages$64$1 implements Runnable {

    final ExpressiveMergedPages$64 outer;

    ExpressiveMergedPages$64$1(final ExpressiveMergedPages$64 $outer) { this.outer = $outer;
    }

    @Override
    public void run() {
        Toast.makeText(outer.act, "Sinkronisasi Super Developer Cloud selesai!", 0).show();
    }
}
