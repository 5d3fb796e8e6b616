/*
 * Exposes screenshot listening to uni-app JavaScript through methods that run on the UI thread.
 * Each start method checks for a host Activity and a permission, and returns silently without
 * calling the callback when either is missing. Otherwise it stops any previous helper of the same
 * kind, builds a fresh one and forwards each detected path to the JS callback, which is kept alive
 * for repeated calls.
 */
package uni.dcloud.io.uniplugin_screenshothelper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

/**
 * start/stop drive the MediaStore helper and newStart/newStop the API 34 callback. version selects
 * which one destroy() tears down: the last one started, or the one that stop/newStop names.
 */
public class ScreenShotHelperModule extends UniDestroyableModule {
    private static final String TAG = "console";
    ScreenShotHelper screenShotHelper;
    ScreenShotHelper34 screenShotHelper34;

    int version;

    @UniJSMethod(uiThread = true)
    public void start(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            if (!hasPermission()) {
                Log.v(TAG, "没有权限");
                return;
            }

            Log.v(TAG, "开始监听");
            if (screenShotHelper != null) {
                screenShotHelper.stop();
            }
            version = 0;
            screenShotHelper = new ScreenShotHelper(mUniSDKInstance.getContext());
            screenShotHelper.start();
            // The path forwarded here is the MediaStore file path that passed the screenshot
            // checks.
            screenShotHelper.setScreenShotListener(imagePath -> {
                Log.v(TAG, "截屏路径：" + imagePath);
                callback.invokeAndKeepAlive(imagePath);
            });
        }
    }

    @UniJSMethod(uiThread = true)
    public void newStart(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            // Uses DETECT_SCREEN_CAPTURE instead of the media-read permissions that start()
            // checks.
            if (!ScreenCapturePermissionChecker.hasScreenCapturePermission(mUniSDKInstance.getContext())) {
                Log.v(TAG, "没有权限");
                return;
            }

            Log.v(TAG, "开始监听");
            if (screenShotHelper34 != null) {
                screenShotHelper34.stop();
            }
            version = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
            // The instanceof check above is what allows this cast.
            screenShotHelper34 = new ScreenShotHelper34((Activity) mUniSDKInstance.getContext());
            screenShotHelper34.start();
            // On this path imagePath is always null, because ScreenShotHelper34 reports no file.
            screenShotHelper34.setScreenShotListener(imagePath -> {
                Log.v(TAG, "截屏路径：" + imagePath);
                callback.invokeAndKeepAlive(imagePath);
            });
        }
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        // 0 makes destroy() stop the MediaStore helper, and newStop's UPSIDE_DOWN_CAKE selects the
        // API 34 helper.
        version = 0;
        destroy();
    }

    @UniJSMethod(uiThread = true)
    public void newStop() {
        version = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        destroy();
    }

    @Override
    public void destroy() {
        // When the framework calls this directly, the helper started last is stopped.
        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Each branch nulls its helper after stopping it, so a repeated stop or destroy does
            // nothing.
            if (screenShotHelper34 != null) {
                Log.v(TAG, "已停止监听");
                screenShotHelper34.stop();
                screenShotHelper34 = null;
            }
        } else {
            if (screenShotHelper != null) {
                Log.v(TAG, "已停止监听");
                screenShotHelper.stop();
                screenShotHelper = null;
            }
        }
    }


    private boolean hasPermission() { // 权限检查
        boolean result = false;
        // API 29 to 32 need READ_EXTERNAL_STORAGE, API 33 needs READ_MEDIA_IMAGES, and every other
        // level passes unchecked; on API 34, for example, this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result = mUniSDKInstance.getContext().checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            result = mUniSDKInstance.getContext().checkSelfPermission(
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            result = true;
        }
        return result;
    }
}
