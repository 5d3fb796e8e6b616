/*
 * Reports whether the package manager lists DETECT_SCREEN_CAPTURE as granted to this app, which
 * newStart requires before registering the API 34 callback.
 */
package uni.dcloud.io.uniplugin_screenshothelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

class ScreenCapturePermissionChecker {
    public static boolean hasScreenCapturePermission(Context context) {
        return context.getPackageManager().checkPermission(
                Manifest.permission.DETECT_SCREEN_CAPTURE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
