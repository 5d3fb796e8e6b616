/*
 * Holds the permission checks that decide whether a screenshot watch may start. The MediaStore
 * watcher needs READ_EXTERNAL_STORAGE below Android 13 and READ_MEDIA_IMAGES from Android 13 on,
 * while the callback watcher needs DETECT_SCREEN_CAPTURE. The methods only check permissions and
 * never request them.
 */
package uni.dcloud.io.uniplugin_zusercapturescreen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class ZUserCaptureScreenPermissionChecker {
    public static boolean hasHelperCompatiblePermission(Context context) {
        boolean denied = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            denied = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        } else {
            denied = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED;
        }
        return !denied;
    }

    public static boolean hasScreenCapturePermission(Context context) {
        // 检查应用是否拥有监听屏幕捕获内容的权限
        return context.getPackageManager()
                .checkPermission(Manifest.permission.DETECT_SCREEN_CAPTURE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
