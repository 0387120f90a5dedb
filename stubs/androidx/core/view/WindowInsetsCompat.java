/*
 * Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core is not available in this
 * build). EdgeToEdgeImeHelper reads it by reflection: Type.navigationBars/systemBars/
 * mandatorySystemGestures/displayCutout and getInsets(int) giving an Insets with public
 * left/top/right/bottom. It wraps the platform WindowInsets, whose type masks it uses as is.
 */
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    public static final class Type {
        private Type() {}

        public static int navigationBars() {
            return WindowInsets.Type.navigationBars();
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int mandatorySystemGestures() {
            return WindowInsets.Type.mandatorySystemGestures();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }
    }
}
