/*
 * Stand-in for androidx.core.view.inputmethod.InputConnectionCompat (androidx.core is not
 * available in this build; ClipboardUpgradeHelper calls it by reflection): commitContent handed on
 * to the platform InputConnection.commitContent.
 */
package androidx.core.view.inputmethod;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

public final class InputConnectionCompat {
    private InputConnectionCompat() {}

    public static boolean commitContent(InputConnection inputConnection, EditorInfo editorInfo,
            InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        return inputConnection.commitContent((InputContentInfo) inputContentInfo.unwrap(), flags, opts);
    }
}
