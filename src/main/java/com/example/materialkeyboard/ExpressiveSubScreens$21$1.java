package com.example.materialkeyboard;

class ExpressiveSubScreens$21$1 implements AiRewriteProvider.RewriteCallback {

    final ExpressiveSubScreens$21 outer;

    ExpressiveSubScreens$21$1(final ExpressiveSubScreens$21 $outer) { this.outer = $outer;
    }

    @Override
    public void onResult(String resText, boolean online, String usedModel) {
        outer.tvConnStatus.setTextColor(-8271996);
        outer.tvConnStatus.setText("✓ Terhubung (" + (!online ? "Offline" : usedModel) + "): " + resText);
    }

    @Override
    public void onError(String err) {
        outer.tvConnStatus.setTextColor(-1739917);
        outer.tvConnStatus.setText("⚠ Fallback Offline: " + err);
    }
}
