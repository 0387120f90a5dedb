/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is not available in this build).
 * Only getDrawable, which on the supported API levels (26+) is the platform's Context.getDrawable.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {
    private ContextCompat() {}

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
