package uni.UNI570CFA9;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import media.MediaStoreProvider;

/** The host's part in tests and the example: its entry activity, its modules, the system's signals. */
public final class Host {
    public static Activity activity;

    /** Starts the entry activity visible, with the device's media store in place. */
    public static Activity start() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
    }

    public static <M extends UniDestroyableModule> M module(M module) {
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /**
     * A screenshot as the system stores it, taken takenAgo ms ago, then the 500 ms settle time. Each one
     * waits for the next second of the clock, so that DATE_ADDED (in seconds) tells the newest row.
     */
    public static void screenshot(String path, long takenAgo, int width, int height) throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        long taken = System.currentTimeMillis() - takenAgo;
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, path);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        row.put(MediaStore.Images.ImageColumns.DATE_ADDED, taken / 1000);
        row.put(MediaStore.Images.ImageColumns.WIDTH, width);
        row.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public static void screenshot(String path) throws InterruptedException {
        screenshot(path, 0, 300, 400);
    }

    /** The system's API 34 capture signal, through the observer that the activity registered. */
    public static void capture() throws Exception {
        Object handler = field(Activity.class, "mScreenCaptureCallbackHandler").get(activity);
        Object observer = field(handler.getClass(), "mObserver").get(handler);
        observer.getClass().getMethod("onScreenCaptured").invoke(observer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A JS callback that keeps what it receives. */
    public static class Callback implements UniJSCallback {
        public final List<Object> received = new ArrayList<>();
        public boolean keptAlive = true;

        @Override
        public void invoke(Object data) {
            received.add(data);
            keptAlive = false;
            System.out.println("callback: " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            received.add(data);
            System.out.println("callback (kept alive): " + data);
        }
    }
}
