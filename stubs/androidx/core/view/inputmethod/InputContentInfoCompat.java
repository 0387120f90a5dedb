/*
 * Stand-in for androidx.core.view.inputmethod.InputContentInfoCompat (androidx.core is not
 * available in this build; ClipboardUpgradeHelper builds it by reflection). Wraps the platform
 * InputContentInfo that InputConnectionCompat.commitContent hands on.
 */
package androidx.core.view.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoCompat {
    private final InputContentInfo info;

    public InputContentInfoCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        info = new InputContentInfo(contentUri, description, linkUri);
    }

    public Object unwrap() {
        return info;
    }
}
