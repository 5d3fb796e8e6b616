/*
 * Reports screenshots through the platform's screen capture callback for activities. start
 * registers the callback on the activity's main executor only on Android 14 (API 34) or later; on
 * older versions start and stop only flip the running flag and no event ever arrives. The platform
 * supplies no file, so the listener always receives a null path.
 */
package uni.dcloud.io.uniplugin_zusercapturescreen;

import android.app.Activity;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 监听截屏事件
 */
public class ZNewHelper extends AppCompatActivity {
    //    状态
    private AtomicBoolean running = new AtomicBoolean(false);
    private Activity mActivity;

    private OnScreenShotListener listener;

    public ZNewHelper(Activity activity) {
        mActivity = activity;
    }

    public boolean isRunning() {
        return running.get();
    }

    public void start() {
        if (isRunning()) {
            return;
        }

        running.set(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mActivity.registerScreenCaptureCallback(mActivity.getMainExecutor(), screenCaptureCallback);
        }
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }
        running.set(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mActivity.unregisterScreenCaptureCallback(screenCaptureCallback);
        }
        listener = null;
    }

    public void setScreenShotListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public interface OnScreenShotListener {
        void onShot(String path);
    }

    /**
     * The same instance is passed to register and unregister, which is what lets stop remove it.
     */
    private final Activity.ScreenCaptureCallback screenCaptureCallback = () -> {
        // 截屏回调逻辑
        if (listener != null) {
            listener.onShot(null);
        }
    };
}
