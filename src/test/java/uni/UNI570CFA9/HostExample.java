/*
 * A runnable walkthrough, marked as a JUnit test, that starts the entry activity through Host,
 * runs the screenshot helper's app proxy, and calls each module once while printing what it hands
 * back. Screenshot rows and capture signals come from Host, so each watch is started, given one
 * event, and then stopped. The watermark call and the file save come after the watches. The save
 * ends by answering the document picker with a file Uri in the cache directory and printing the
 * bytes written there. Nothing is asserted, so the printed output is the only result.
 */
package uni.UNI570CFA9;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import io.dcloud.uts.UTSCallback;
import uni.dcloud.io.uniplugin_screenshothelper.ScreenShotHelperModule;
import uni.dcloud.io.uniplugin_screenshothelper.ScreenShotHelper_AppProxy;
import uni.dcloud.io.uniplugin_zscreenshotwatermark.ZScreenshotWatermarkModule;
import uni.dcloud.io.uniplugin_zusercapturescreen.ZUserCaptureScreenModule;
import uts.sdk.modules.zFileSave.IndexKt;
import uts.sdk.modules.zFileSave.OptionJSONObject;

/**
 * The start: does the host's part once, as the host runtime would, and prints what each call gives.
 * No test: only `mvn -q test -Dtest=HostExample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * The folder and name prefix of the screenshot paths inserted below, the form that the watch
     * tests expect the modules to report.
     */
    private static final String SHOTS = "/storage/emulated/0/Pictures/Screenshots/Screenshot_";

    /**
     * Builds a callback that prints its first argument under the given label; a call with no
     * arguments would throw.
     */
    private static UTSCallback print(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                System.out.println("ZFileSaveByJs " + name + ": " + args[0]);
                return null;
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Host.start();
        // The app proxy's onCreate runs before any module is used, as it would at application
        // start.
        new ScreenShotHelper_AppProxy().onCreate(activity.getApplication());
        // READ_MEDIA_IMAGES is granted up front because ZUserCaptureScreenModule's media-store
        // watch reports nothing without it, as ScreenshotWatchTest checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        ScreenShotHelperModule helper = Host.module(new ScreenShotHelperModule());
        System.out.println("ScreenShotHelperModule.start, then a screenshot:");
        helper.start(new Host.Callback());
        // Host.screenshot waits for the next clock second and then idles 600 ms, so this line can
        // take up to about 1.6 s.
        Host.screenshot(SHOTS + "example_1.png");
        helper.stop();
        System.out.println("ScreenShotHelperModule.newStart, then a capture:");
        helper.newStart(new Host.Callback());
        // Host.capture fires the capture signal through the observer that the activity registered,
        // so it has to follow newStart.
        Host.capture();
        helper.newStop();

        ZUserCaptureScreenModule capture = Host.module(new ZUserCaptureScreenModule());
        System.out.println("ZUserCaptureScreenModule.onUserCaptureScreen, then a screenshot:");
        capture.onUserCaptureScreen(new Host.Callback());
        Host.screenshot(SHOTS + "example_2.png");
        capture.offUserCaptureScreen();
        System.out.println("ZUserCaptureScreenModule.onUserCaptureScreen(cb, true), then a capture:");
        capture.onUserCaptureScreen(new Host.Callback(), true);
        Host.capture();
        capture.offUserCaptureScreen();
        // With false, the module sets FLAG_SECURE on the window, so the print below shows true.
        capture.setUserCaptureScreen(false);
        System.out.println("setUserCaptureScreen(false): FLAG_SECURE is "
                + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));

        System.out.println("ZScreenshotWatermarkModule.create(null):");
        // A null url makes the module draw the activity's window between the banners, as the
        // watermark test checks.
        Host.module(new ZScreenshotWatermarkModule()).create(null, new Host.Callback());

        // The source file lives in the app's files directory, so the save finds a real file at
        // that path.
        File source = new File(activity.getFilesDir(), "example.txt");
        Files.write(source.toPath(), "example".getBytes());
        OptionJSONObject options = new OptionJSONObject();
        options.setPath(source.getPath());
        options.setSuccess(print("success"));
        options.setFail(print("fail"));
        options.setComplete(print("complete"));
        IndexKt.ZFileSaveByJs(options);
        // ZFileSaveByJs starts a document picker for a result instead of writing directly; the
        // picker's answer completes the save.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("document picker: " + picker.intent + " title " + picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(activity.getCacheDir(), "saved.txt");
        // Answering with a file Uri in the cache directory makes the save write there, so the next
        // line reads the copied bytes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        System.out.println("saved: " + new String(Files.readAllBytes(target.toPath())));
    }
}
