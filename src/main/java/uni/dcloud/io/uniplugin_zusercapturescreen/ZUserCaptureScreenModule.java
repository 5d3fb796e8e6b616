/*
 * Bridges screenshot watching and capture blocking to uni-app JavaScript. onUserCaptureScreen
 * called from JavaScript always uses the MediaStore watcher ZHelperCompatible; the overload with
 * isNewHelper true uses ZNewHelper. Each start first stops the previous watch through destroy, and
 * each event reaches the JavaScript callback, which is kept alive for repeated calls. Without the
 * needed permission the module only logs, and the callback is never called.
 */
package uni.dcloud.io.uniplugin_zusercapturescreen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class ZUserCaptureScreenModule extends UniDestroyableModule {
    final private String TAG = "console";
    private Context context;
    /**
     * At most one of the two helpers is live at a time; mIsNewHelper says which one destroy should
     * stop.
     */
    ZHelperCompatible zHelperCompatible;
    ZNewHelper zNewHelper;
    private Boolean mIsNewHelper;

    public void startHelperCompatible(final UniJSCallback callback) {
        if (!ZUserCaptureScreenPermissionChecker.hasHelperCompatiblePermission(context)) {
            Log.v(TAG, "没有权限");
        } else {
            Log.v(TAG, "开始监听");
            zHelperCompatible = new ZHelperCompatible(context);
            // Observing starts before the listener is set; ZHelperCompatible skips changes in that
            // short gap.
            zHelperCompatible.start();
            zHelperCompatible.setScreenShotListener(path -> {
                Log.v(TAG, "截屏路径：" + path);
                // invokeAndKeepAlive lets the same JavaScript callback receive every later
                // screenshot, not just the first.
                callback.invokeAndKeepAlive(path);
            });
        }
    }

    public void startNewHelper(final UniJSCallback callback) {
        if (!ZUserCaptureScreenPermissionChecker.hasScreenCapturePermission(context)) {
            Log.v(TAG, "没有权限");
        } else {
            Log.v(TAG, "开始监听");
            // The cast relies on onUserCaptureScreen having checked that context is an Activity.
            zNewHelper = new ZNewHelper((Activity) context);
            zNewHelper.start();
            zNewHelper.setScreenShotListener(path -> {
                Log.v(TAG, "截屏路径：" + path);
                callback.invokeAndKeepAlive(path);
            });
        }
    }

    @UniJSMethod(uiThread = true)
    public void onUserCaptureScreen(final UniJSCallback callback) {
        onUserCaptureScreen(callback, false);
    }

    public void onUserCaptureScreen(final UniJSCallback callback, Boolean isNewHelper) {
        context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            // The watch started before, of either kind, is stopped first. The kind is recorded so
            // that destroy() knows which helper to stop.
            destroy();
            mIsNewHelper = isNewHelper;
            if (isNewHelper) {
                startNewHelper(callback);
            } else {
                startHelperCompatible(callback);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void offUserCaptureScreen() {
        destroy();
    }

    @UniJSMethod(uiThread = true)
    public void setUserCaptureScreen(Boolean enable) {
        context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            ZUserCaptureScreen userCaptureScreen = new ZUserCaptureScreen((Activity) context);
            userCaptureScreen.setUserCaptureScreen(enable);
        }
    }

    @Override
    public void destroy() {
        // mIsNewHelper is null before the first start, which falls into the ZHelperCompatible
        // branch.
        if (Boolean.TRUE.equals(mIsNewHelper)) {
            if (zNewHelper != null) {
                Log.v(TAG, "已停止监听");
                zNewHelper.stop();
                zNewHelper = null;
            }
        } else {
            if (zHelperCompatible != null) {
                Log.v(TAG, "已停止监听");
                zHelperCompatible.stop();
                zHelperCompatible = null;
            }
        }
    }
}
