package com.example.materialkeyboard;

import android.app.Activity;

class ExpressiveMergedPages$57 implements ExpressiveWidgets.OnCheckedChange {

    final Activity act;

    ExpressiveMergedPages$57(Activity act) { this.act = act;
    }

    @Override
    public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v2, boolean checked) {
        ZBoardPrefsBridge.putBool(act, "soundHumanize", checked);
    }
}
