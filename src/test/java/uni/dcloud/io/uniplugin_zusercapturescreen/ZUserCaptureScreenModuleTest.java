/*
 * Checks that setUserCaptureScreen(false) sets FLAG_SECURE on the entry activity's window and that
 * true clears it again, by masking the window's flags with that bit.
 */
package uni.dcloud.io.uniplugin_zusercapturescreen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uni.UNI570CFA9.Host;

/** Job 5: the module blocks and allows screenshots of the entry activity's window. */
@RunWith(RobolectricTestRunner.class)
public class ZUserCaptureScreenModuleTest {
    @Test
    public void setUserCaptureScreenTogglesFlagSecure() {
        Activity activity = Host.start();
        // Host.module gives the module an SDK instance bound to the activity that Host.start just
        // created, which is the window it changes.
        ZUserCaptureScreenModule module = Host.module(new ZUserCaptureScreenModule());
        module.setUserCaptureScreen(false);
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // This runs after the flag has been set, so the check shows that true really clears it.
        module.setUserCaptureScreen(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
