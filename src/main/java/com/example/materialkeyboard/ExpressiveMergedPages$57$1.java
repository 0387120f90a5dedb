package com.example.materialkeyboard;

import android.os.Handler;
import android.os.Looper;

import com.example.materialkeyboard.updates.UpdateResult;

class ExpressiveMergedPages$57$1 implements Runnable {

    final ExpressiveMergedPages$57 outer;

    ExpressiveMergedPages$57$1(final ExpressiveMergedPages$57 $outer) { this.outer = $outer;
    }

    @Override
    public void run() {
        UpdateResult res = RemoteControlManager.checkUpdate(outer.act);
        new Handler(Looper.getMainLooper()).post(new ExpressiveMergedPages$57$1$1(this, res));
    }
}
