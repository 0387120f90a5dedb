package com.example.materialkeyboard;

import android.app.Activity;

class ExpressiveMergedPages$58 implements ExpressiveWidgets.OnCheckedChange {

    final Activity act;

    ExpressiveMergedPages$58(Activity act) { this.act = act;
    }

    @Override
    public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v2, boolean checked) {
        CustomKeycapSfxManager.setEnabled(act, checked);
        LiveKeyboardSync.markSfxDirty(act);
    }
}
