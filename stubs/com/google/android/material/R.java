/*
 * Stand-in for com.google.android.material.R (the Material Components library is not available in
 * this build): the theme colour attributes the project reads, declared in the app's
 * res/values/attrs.xml. MaterialColors resolves them from the theme, or from the system palette
 * when the theme does not set them.
 */
package com.google.android.material;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int colorPrimary = com.example.materialkeyboard.R.attr.colorPrimary;
        public static final int colorOnPrimary = com.example.materialkeyboard.R.attr.colorOnPrimary;
        public static final int colorSecondaryContainer = com.example.materialkeyboard.R.attr.colorSecondaryContainer;
        public static final int colorSurfaceContainerHighest = com.example.materialkeyboard.R.attr.colorSurfaceContainerHighest;
        public static final int colorOutline = com.example.materialkeyboard.R.attr.colorOutline;
    }
}
