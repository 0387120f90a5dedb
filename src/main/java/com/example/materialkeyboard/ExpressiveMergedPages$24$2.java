package com.example.materialkeyboard;

import android.view.View;

class ExpressiveMergedPages$24$2 implements View.OnClickListener {

    final ExpressiveMergedPages$24 outer;
    final int index;

    ExpressiveMergedPages$24$2(final ExpressiveMergedPages$24 $outer, final int $index) { this.outer = $outer;
        this.index = $index;
    }

    @Override
    public void onClick(View v2) {
        String removed = outer.order.remove(index);
        outer.order.add(index + 1, removed);
        ToolbarArrangeHelper.saveToolbar(outer.act, outer.order);
        LiveKeyboardSync.markUiDirty(outer.act);
        outer.renderOrder[0].run();
    }
}
