package com.example.materialkeyboard;

import android.view.View;

class ExpressiveMergedPages$37$1 implements View.OnClickListener {

    final ExpressiveMergedPages$37 outer;
    final ShortcutStore.Item item;

    ExpressiveMergedPages$37$1(final ExpressiveMergedPages$37 $outer, final ShortcutStore.Item $item) { this.outer = $outer;
        this.item = $item;
    }

    @Override
    public void onClick(View v2) {
        ExpressiveMergedPages.showShortcutDialog(outer.act, outer.tk, item, outer.renderShortcuts[0]);
    }
}
