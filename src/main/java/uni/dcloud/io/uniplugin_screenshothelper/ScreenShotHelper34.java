/*
 * Reports screenshots of the given Activity through the platform screen-capture callback on API 34
 * and later, delivered on the activity's main executor. On older versions start and stop only flip
 * the running flag, and nothing is ever reported.
 */
package uni.dcloud.io.uniplugin_screenshothelper;

import android.app.Activity;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenShotHelper34 extends AppCompatActivity {


    private Activity mActivity;

    /**
     * A second start() on the same instance does nothing while it runs.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    public ScreenShotHelper34() {
        super();
    }

    public ScreenShotHelper34(Activity mActivity) {
        this();
        this.mActivity = mActivity;
    }

    public boolean isRunning() {
        return running.get();
    }

    public void start() {
        if (isRunning()) return;
        running.set(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mActivity.registerScreenCaptureCallback(
                    mActivity.getMainExecutor(), screenCaptureCallback);
        }
    }

    public void stop() {
        if (!isRunning()) return;
        running.set(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mActivity.unregisterScreenCaptureCallback(screenCaptureCallback);
        }
        // With the listener cleared, a callback that arrives after stop reaches nothing.
        this.listener = null;
    }

    private OnScreenShotListener listener;

    public void setScreenShotListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public interface OnScreenShotListener {
        public void onShot(String imagePath);
    }

    /**
     * The platform callback carries no file path, so the listener always receives null.
     */
    private final Activity.ScreenCaptureCallback screenCaptureCallback = () -> {
        if (null != listener) {
            listener.onShot(null);
        }
    };

}
