package com.example.materialkeyboard;

import android.view.View;
import android.widget.Toast;

import java.util.Collections;

class ExpressiveSubScreens$40$1 implements View.OnClickListener {

    final ExpressiveSubScreens$40 outer;
    final String word;

    ExpressiveSubScreens$40$1(final ExpressiveSubScreens$40 $outer, final String $word) { this.outer = $outer;
        this.word = $word;
    }

    @Override
    public void onClick(View b) {
        UserDictionaryHelper.syncCloudMap(outer.act, null, Collections.singleton(word));
        Toast.makeText(outer.act, "Removed \"" + word + "\"", 0).show();
        if (outer.refreshRef[0] != null) {
            outer.refreshRef[0].run();
        }
    }
}
