/*
 * Robolectric tests of the two screenshot modules' watches, fed by media-store rows from
 * Host.screenshot and capture signals from Host.capture, and checked against what a recording
 * Host.Callback receives. The shared helpers take a module's start and stop as functional
 * arguments, so one scenario covers both ScreenShotHelperModule and ZUserCaptureScreenModule. The
 * media-store scenarios rely on Host.screenshot pausing until the next second, so each row has a
 * newer DATE_ADDED, and on its 600 ms idle, so the callback has run before the next step.
 * ZUserCaptureScreenModule's media-store watch needs READ_MEDIA_IMAGES, and the tests grant it
 * before starting that watch.
 */
package uni.dcloud.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import uni.UNI570CFA9.Host;
import uni.dcloud.io.uniplugin_screenshothelper.ScreenShotHelperModule;
import uni.dcloud.io.uniplugin_zusercapturescreen.ZUserCaptureScreenModule;

/** Jobs 1 to 4: each module reports screenshots to its JS callback until stopped. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotWatchTest {
    /**
     * Every path expected to be reported starts with this prefix; the camera path used below lacks
     * it and is expected to be ignored.
     */
    private static final String DIR = "/storage/emulated/0/Pictures/Screenshots/Screenshot_";

    @Before
    public void setUp() {
        Host.start();
    }

    private static void grantReadMediaImages() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Two screenshots reach the callback once each, kept alive; none after stop. */
    private static void reportsUntilStopped(Consumer<UniJSCallback> start, Runnable stop, String name)
            throws InterruptedException {
        Host.Callback callback = new Host.Callback();
        start.accept(callback);
        // Each call inserts one row and idles past the settle time, so its report has arrived
        // before the next row is inserted.
        Host.screenshot(DIR + name + "_a.png");
        Host.screenshot(DIR + name + "_b.png");
        stop.run();
        // A row inserted after stop must not reach the callback, so the list below holds only a
        // and b.
        Host.screenshot(DIR + name + "_c.png");
        assertEquals(Arrays.asList(DIR + name + "_a.png", DIR + name + "_b.png"), callback.received);
        // keptAlive stays true only if every report went through invokeAndKeepAlive; a single
        // invoke would set it to false.
        assertTrue(callback.keptAlive);
    }

    /** Two captures give the callback null twice; none after stop. */
    private static void capturesUntilStopped(Consumer<UniJSCallback> start, Runnable stop) throws Exception {
        Host.Callback callback = new Host.Callback();
        start.accept(callback);
        Host.capture();
        Host.capture();
        stop.run();
        Host.capture();
        // Capture reports carry no path, so the callback receives null for each capture.
        assertEquals(Arrays.asList(null, null), callback.received);
        assertTrue(callback.keptAlive);
    }

    @Test
    public void job1MediaStoreWatchOfScreenShotHelperModule() throws Exception {
        ScreenShotHelperModule module = Host.module(new ScreenShotHelperModule());
        reportsUntilStopped(module::start, module::stop, "job1");
    }

    @Test
    public void job2CaptureWatchOfScreenShotHelperModule() throws Exception {
        ScreenShotHelperModule module = Host.module(new ScreenShotHelperModule());
        capturesUntilStopped(module::newStart, module::newStop);
    }

    @Test
    public void job3MediaStoreWatchOfZUserCaptureScreenModule() throws Exception {
        // The grant comes before the start because this module's media-store watch reports nothing
        // without it, as the next test shows.
        grantReadMediaImages();
        ZUserCaptureScreenModule module = Host.module(new ZUserCaptureScreenModule());
        reportsUntilStopped(module::onUserCaptureScreen, module::offUserCaptureScreen, "job3");
    }

    @Test
    public void job4CaptureWatchOfZUserCaptureScreenModule() throws Exception {
        ZUserCaptureScreenModule module = Host.module(new ZUserCaptureScreenModule());
        // The true argument selects the capture watch instead of the media-store watch.
        capturesUntilStopped(callback -> module.onUserCaptureScreen(callback, true), module::offUserCaptureScreen);
    }

    /** Not a screenshot: no keyword, taken before start and over 10 s ago, larger than the screen. */
    private static void reportsScreenshotsOnly(Consumer<UniJSCallback> start, Runnable stop, String name)
            throws InterruptedException {
        Host.Callback callback = new Host.Callback();
        start.accept(callback);
        // Five rows: a camera photo, one taken 11 s ago, a 3000 by 4000 one, and the same path
        // twice. Only the first of the duplicate pair may be reported.
        Host.screenshot("/storage/emulated/0/DCIM/Camera/IMG_" + name + ".jpg");
        // 11_000 ms sets DATE_TAKEN past the 10 s limit named in the doc comment.
        Host.screenshot(DIR + name + "_old.png", 11_000, 300, 400);
        Host.screenshot(DIR + name + "_big.png", 0, 3000, 4000);
        Host.screenshot(DIR + name + "_twice.png");
        // Inserting the same path a second time must not produce a second report.
        Host.screenshot(DIR + name + "_twice.png");
        stop.run();
        assertEquals(Collections.singletonList(DIR + name + "_twice.png"), callback.received);
    }

    @Test
    public void mediaStoreHelpersReportScreenshotsOnceAndWithPermissionOnly() throws Exception {
        ScreenShotHelperModule helperModule = Host.module(new ScreenShotHelperModule());
        reportsScreenshotsOnly(helperModule::start, helperModule::stop, "rules1");

        ZUserCaptureScreenModule module = Host.module(new ZUserCaptureScreenModule());
        Host.Callback denied = new Host.Callback();
        // The watch starts before READ_MEDIA_IMAGES is granted, so the row below is not reported.
        module.onUserCaptureScreen(denied);
        Host.screenshot(DIR + "denied.png");
        assertEquals(Collections.emptyList(), denied.received);

        grantReadMediaImages();
        // Starting again on the same module, now with the permission, is expected to give the full
        // screenshot rules.
        reportsScreenshotsOnly(module::onUserCaptureScreen, module::offUserCaptureScreen, "rules3");
    }

    /** Two pages each hear every signal until their own stop; each signal gives what the callbacks get. */
    private static void pagesHearUntilTheirStop(Consumer<UniJSCallback> start1, Runnable stop1,
            Consumer<UniJSCallback> start2, Runnable stop2, Callable<String> signal) throws Exception {
        Host.Callback first = new Host.Callback();
        Host.Callback second = new Host.Callback();
        start1.accept(first);
        start2.accept(second);
        // The signal's return value is what each callback should receive: a path for a screenshot,
        // null for a capture.
        String a = signal.call();
        // Stopping the first page must leave the second page's watch running, so only second hears
        // b.
        stop1.run();
        String b = signal.call();
        stop2.run();
        assertEquals(Collections.singletonList(a), first.received);
        assertEquals(Arrays.asList(a, b), second.received);
    }

    /**
     * Counts screenshots across this test instance, so every page path is unique and is not
     * dropped as a duplicate.
     */
    private int shots;

    private String screenshot() throws InterruptedException {
        // The pre-increment makes the first path page_1.png.
        String path = DIR + "page_" + ++shots + ".png";
        Host.screenshot(path);
        return path;
    }

    private static String capture() throws Exception {
        Host.capture();
        return null;
    }

    @Test
    public void eachPageHasOneWatchUntilItsStopOrDestroy() throws Exception {
        grantReadMediaImages();
        ZUserCaptureScreenModule page1 = Host.module(new ZUserCaptureScreenModule());
        ZUserCaptureScreenModule page2 = Host.module(new ZUserCaptureScreenModule());
        Host.Callback replaced = new Host.Callback();
        // A second onUserCaptureScreen call on the same page must replace the first callback,
        // which then hears nothing.
        pagesHearUntilTheirStop(callback -> {
            page1.onUserCaptureScreen(replaced);
            page1.onUserCaptureScreen(callback);
        }, page1::offUserCaptureScreen, page2::onUserCaptureScreen, page2::offUserCaptureScreen, this::screenshot);
        assertEquals(Collections.emptyList(), replaced.received);
        // The same two pages now run capture watches; their earlier stops already ran, so these
        // watches start fresh.
        pagesHearUntilTheirStop(callback -> page1.onUserCaptureScreen(callback, true), page1::offUserCaptureScreen,
                callback -> page2.onUserCaptureScreen(callback, true), page2::offUserCaptureScreen, ScreenshotWatchTest::capture);

        ScreenShotHelperModule helper1 = Host.module(new ScreenShotHelperModule());
        ScreenShotHelperModule helper2 = Host.module(new ScreenShotHelperModule());
        pagesHearUntilTheirStop(helper1::start, helper1::stop, helper2::start, helper2::stop, this::screenshot);
        // destroy takes the place of newStop for the first helper, so destroying a module must end
        // its capture watch as well.
        pagesHearUntilTheirStop(helper1::newStart, helper1::destroy, helper2::newStart, helper2::newStop,
                ScreenshotWatchTest::capture);
    }
}
