package com.example.materialkeyboard;

import android.view.View;

class ExpressiveMergedPages$67 implements View.OnClickListener {

    final Runnable refreshMediaPreview;

    ExpressiveMergedPages$67(Runnable $refreshMediaPreview) { this.refreshMediaPreview = $refreshMediaPreview;
    }

    @Override
    public void onClick(View v2) {
        if (ExpressiveMergedPages.pendingFeedbackMediaFile != null) {
            try {
                ExpressiveMergedPages.pendingFeedbackMediaFile.delete();
            } catch (Throwable th) {
            }
        }
        ExpressiveMergedPages.pendingFeedbackMediaFile = null;
        ExpressiveMergedPages.pendingFeedbackMediaUri = null;
        ExpressiveMergedPages.pendingFeedbackMediaMime = "";
        ExpressiveMergedPages.pendingFeedbackMediaName = "";
        refreshMediaPreview.run();
    }
}
