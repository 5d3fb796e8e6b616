/*
 * Turns screen capture of an activity's window on or off by clearing or adding FLAG_SECURE, which
 * blocks screenshots and recordings of that window. The change is posted to the UI thread through
 * runOnUiThread.
 */
package uni.dcloud.io.uniplugin_zusercapturescreen;

import android.app.Activity;
import android.view.WindowManager;

public class ZUserCaptureScreen {
    Activity mActivity;

    ZUserCaptureScreen(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setUserCaptureScreen(Boolean enable) {
        // 切换到UI线程
        mActivity.runOnUiThread(new SetUserCaptureScreenRunnable(enable));
    }

    class SetUserCaptureScreenRunnable implements Runnable {
        private Boolean enable;

        public SetUserCaptureScreenRunnable(Boolean enable) {
            this.enable = enable;
        }

        @Override
        public void run() {
            // enable is a boxed Boolean, so a null value throws a NullPointerException on the UI
            // thread.
            if (enable) {
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }

        }
    }
}
