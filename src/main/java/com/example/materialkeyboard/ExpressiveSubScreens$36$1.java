package com.example.materialkeyboard;

class ExpressiveSubScreens$36$1 implements AiRewriteProvider.RewriteCallback {

    final ExpressiveSubScreens$36 outer;

    ExpressiveSubScreens$36$1(final ExpressiveSubScreens$36 $outer) { this.outer = $outer;
    }

    @Override
    public void onResult(String resText, boolean online, String usedModel) {
        outer.tvConnStatus.setTextColor(-8271996);
        outer.tvConnStatus.setText((!online ? "Offline Ready" : usedModel) + ": " + resText);
    }

    @Override
    public void onError(String err) {
        outer.tvConnStatus.setTextColor(-1739917);
        outer.tvConnStatus.setText("Fallback Offline: " + err);
    }
}
