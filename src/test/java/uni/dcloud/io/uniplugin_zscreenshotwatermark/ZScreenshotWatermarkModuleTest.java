/*
 * Robolectric tests of ZScreenshotWatermarkModule.create with native graphics, so that the PNG it
 * writes can be decoded and its pixels read. The create helper runs the module, expects a success
 * JSON with a file path, and checks the width and both banner colours before returning the decoded
 * bitmap. The height of the middle area is found by subtracting 200 px for the top banner and 150
 * px for the bottom one.
 */
package uni.dcloud.io.uniplugin_zscreenshotwatermark;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import uni.UNI570CFA9.Host;

/** Job 6: a 1080 px wide PNG of the top banner, the shot scaled to 1080 px, and the bottom banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZScreenshotWatermarkModuleTest {

    private static Bitmap create(String url) throws Exception {
        Host.Callback callback = new Host.Callback();
        Host.module(new ZScreenshotWatermarkModule()).create(url, callback);
        JSONObject result = (JSONObject) callback.received.get(0);
        // Only the first value the callback received is read; it has to be a JSON object with code
        // "success".
        assertEquals("success", result.getString("code"));
        Bitmap png = BitmapFactory.decodeFile(result.getString("path"));
        assertEquals(1080, png.getWidth());
        // Pixel (10, 10) lies in the top banner, and the pixel ten rows above the bottom lies in
        // the bottom banner.
        assertEquals(Color.parseColor("#1A237E"), png.getPixel(10, 10));
        assertEquals(Color.parseColor("#004D40"), png.getPixel(10, png.getHeight() - 10));
        return png;
    }

    @Test
    public void createDrawsTheWindowOrAnImageBetweenTheBanners() throws Exception {
        Activity activity = Host.start();
        int windowWidth = activity.getWindow().getDecorView().getWidth();
        // The middle height is the total minus both banners; for example, a 1920 px total gives
        // 1920 - 350 = 1570 px of shot.
        int shotHeight = create(null).getHeight() - 200 - 150;
        // The window here has no status or navigation bar insets to cut off.
        assertEquals(activity.getWindow().getDecorView().getHeight() * 1080f / windowWidth, shotHeight, 1);

        // The image is as wide as the window, and the test expects the same total height as in the
        // window case, so the middle area keeps shotHeight whatever the image's own height.
        Bitmap image = Bitmap.createBitmap(windowWidth, 1000, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap png = create(file.getPath());
        assertEquals(200 + shotHeight + 150, png.getHeight());
        // The centre of the middle area, at x 540, must show the image's red.
        assertEquals(Color.RED, png.getPixel(540, 200 + shotHeight / 2));

        Host.Callback unreadable = new Host.Callback();
        // A path to a file that was never written yields code "error" instead of a PNG.
        Host.module(new ZScreenshotWatermarkModule()).create(new File(activity.getCacheDir(), "missing.png").getPath(), unreadable);
        assertEquals("error", ((JSONObject) unreadable.received.get(0)).getString("code"));
    }
}
