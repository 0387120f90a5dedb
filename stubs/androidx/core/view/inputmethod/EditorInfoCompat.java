/*
 * Stand-in for androidx.core.view.inputmethod.EditorInfoCompat (androidx.core is not available in
 * this build; ClipboardUpgradeHelper calls it by reflection): the editor's accepted content MIME
 * types, from the platform field on the supported API levels, never null.
 */
package androidx.core.view.inputmethod;

import android.view.inputmethod.EditorInfo;

public final class EditorInfoCompat {
    private static final String[] EMPTY = new String[0];

    private EditorInfoCompat() {}

    public static String[] getContentMimeTypes(EditorInfo editorInfo) {
        String[] types = editorInfo.contentMimeTypes;
        return types != null ? types : EMPTY;
    }
}
