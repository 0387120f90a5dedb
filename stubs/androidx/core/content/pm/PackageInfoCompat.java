/*
 * Stand-in for androidx.core.content.pm.PackageInfoCompat (androidx.core is not available in this
 * build): the long version code, from the platform on API 28+ and from versionCode before.
 */
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public final class PackageInfoCompat {
    private PackageInfoCompat() {}

    @SuppressWarnings("deprecation")
    public static long getLongVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
        return info.versionCode;
    }
}
