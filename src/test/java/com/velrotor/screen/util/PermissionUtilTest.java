/*
 * Robolectric tests that drive the PermissionUtil singleton through the activity started by Host
 * and check what its listener hears. The first test follows runtime permission requests through
 * the shadow activity's last recorded request and hands the results back by request code. The
 * second switches the all-files app op to choose between an immediate report and a trip to the
 * settings screen. Each listener call is recorded in heard as "ok name", so the expected lists fix
 * both the order and the text of every report. Both tests reuse one singleton, so anything it
 * keeps between calls carries over from one step to the next.
 */
package com.velrotor.screen.util;

import static android.Manifest.permission.ACCESS_NOTIFICATION_POLICY;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uni.UNI570CFA9.Host;

/** Jobs 8 and 9: PermissionUtil asks for what is missing and reports the result as a caller hands it on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private final List<String> heard = new ArrayList<>();
    /**
     * Joins the flag and the name with a space, so a granted report appears as "true " with an
     * empty name.
     */
    private final PermissionUtil.OnPermissionListener listener = (ok, name) -> heard.add(ok + " " + name);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Host.start();
    }

    @Test
    public void requestPermissionsAsksForTheMissingOnesAndReportsTheResult() {
        // The order matters, because assertArrayEquals compares the requested array position by
        // position.
        String[] asked = {MODIFY_AUDIO_SETTINGS, RECORD_AUDIO, ACCESS_NOTIFICATION_POLICY};
        PermissionUtil.getInstance().requestPermissions(activity, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        // The result goes straight to the singleton with the recorded request code, the way an
        // activity's result callback would forward it.
        PermissionUtil.getInstance().onRequestPermissionsResult(request.requestCode, asked, new int[]{GRANTED, GRANTED, GRANTED});
        PermissionUtil.getInstance().requestPermissions(activity, listener);
        request = shadowOf(activity).getLastRequestedPermission();
        // Two permissions are denied here, yet exactly one false report arrives, carrying the
        // message expected below.
        PermissionUtil.getInstance().onRequestPermissionsResult(request.requestCode, asked, new int[]{GRANTED, DENIED, DENIED});
        assertEquals(Arrays.asList("true ", "false 麦克风权限被禁止啦！"), heard);

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // With all three permissions granted, the request reports true at once without asking the
        // system, so the last recorded request stays the earlier one.
        PermissionUtil.getInstance().requestPermissions(activity, listener);
        assertEquals(Arrays.asList("true ", "false 麦克风权限被禁止啦！", "true "), heard);
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    private void setAllFilesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void requestFilePermissionOpensTheAllFilesScreenAndReportsTheAccess() {
        ShadowEnvironment.addExternalDir("emulated/0");
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        PermissionUtil.getInstance().requestFilePermission(activity, listener);
        // When access is already allowed, no settings screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        PermissionUtil.getInstance().requestFilePermission(activity, listener);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        // The data Uri names the application's package, uni.UNI570CFA9.
        assertEquals("package:uni.UNI570CFA9", screen.intent.getDataString());
        // A cancelled return while the op is still errored gives a false report.
        PermissionUtil.getInstance().onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        PermissionUtil.getInstance().requestFilePermission(activity, listener);
        // The op is switched to allowed only after the second request, so the final true report
        // follows the access found when the result arrives; the earlier screen's request code is
        // reused for it.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        PermissionUtil.getInstance().onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("true ", "false 存储权限获取失败", "true "), heard);
    }
}
