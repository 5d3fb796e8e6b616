/*
 * Builds a watermarked screenshot image and saves it as a PNG file in the app's external cache.
 * create gets the image in one of two ways: it draws the activity's decor view into a bitmap, or
 * it loads the file at mUrl. In both cases it cuts off the status bar strip at the top and keeps
 * the window height minus the status and navigation bar heights, then scales the result to 1080
 * pixels wide. combineBitmaps places the asset images top.png and bottom.png above and below it,
 * writes the current date and time near the top-right corner and calls saveScreenshot. The saved
 * path, or "" on failure, goes synchronously to the OnListener passed to create.
 */
package uni.dcloud.io.uniplugin_zscreenshotwatermark;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ZScreenshotWatermark extends AppCompatActivity {
    final private String TAG = "console";
    /**
     * A null value means the live window is captured; any other value is read as a file path with
     * BitmapFactory.decodeFile.
     */
    private String mUrl = null;
    private Activity mActivity;

    ZScreenshotWatermark(String url, Activity activity) {
        mUrl = url;
        mActivity = activity;
    }

    /**
     * create sets this and combineBitmaps reads it at the end, so each call reports to the
     * listener given to that call as long as calls do not overlap.
     */
    private OnListener listener;

    /**
     * Needs a laid-out window, because the width and height come from the decor view. The listener
     * gets "" when the image file can't be decoded or saving fails.
     */
    public void create(OnListener listener) throws IOException {
        this.listener = listener;

        Bitmap bitmap = null;
        View view = mActivity.getWindow().getDecorView().getRootView();
        int w = view.getWidth();
        int h = view.getHeight();
        Point safeAreaInsets = getSafeAreaInsets();
        // Example: a 2400-pixel-high window with an 80-pixel status bar and a 48-pixel navigation
        // bar keeps 2400 - 80 - 48 = 2272 rows.
        h = h - safeAreaInsets.x - safeAreaInsets.y;

        if (mUrl == null) {
            // 创建一个新的Bitmap
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The canvas is shifted up by the status bar height, which drops that strip off the
            // top; the navigation bar at the bottom falls outside the shortened bitmap.
            Canvas canvas = new Canvas(bitmap);
            // 移动画布的坐标系，以便截取Decorview中不需要截取的部分
            canvas.translate(0, -safeAreaInsets.x);
            // 将视图绘制到Canvas
            view.draw(canvas);
        } else {
            // 读取原始图片
            Bitmap original = BitmapFactory.decodeFile(mUrl);
            // decodeFile gives null for a missing or undecodable file, so the listener receives ""
            // and nothing is written.
            if (original == null) {
                if (listener != null) {
                    listener.callback("");
                }
                return;
            }
            // 创建一个新的Bitmap
            bitmap = Bitmap.createBitmap(w, h, original.getConfig());
            // The target keeps the window's size, not the file's, and the file is drawn at its own
            // pixel size, so a file of a different size is cropped or leaves part of the target
            // unfilled.
            Canvas canvas = new Canvas(bitmap);
            // 绘制全屏截图
            canvas.drawBitmap(original, 0, -safeAreaInsets.x, null);
        }

        // 计算缩放比例
        if (w != 1080) {
            // Example: w = 720 gives scale 1.5, so a 720×1520 bitmap becomes 1080×2280; the filter
            // flag on createBitmap smooths the resampling.
            float scale = (float) 1080 / w; // 1080是目标宽度
            // 创建一个新的Matrix对象，用于缩放图片
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // 创建缩放后的Bitmap
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            combineBitmaps(scaledBitmap);
        } else {
            combineBitmaps(bitmap);
        }
        // 回收位图
        bitmap.recycle();
    }

    /**
     * 获取非安全区域的高度
     *
     * @return Point(top,bottom)
     */
    private Point getSafeAreaInsets() {
        Point point = new Point(0, 0);
        View decorView = mActivity.findViewById(android.R.id.content);
        // 获取WindowInsetsCompat对象
        WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(decorView);
        // getRootWindowInsets returns null while the view is not attached to a window, so this
        // needs an attached content view.
        int statusBarTop = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).top;// 获取状态栏上边距
        int statusBarBottom = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).bottom;// 获取状态栏下边距

        int navigationTop = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).top;// 获取导航栏上边距
        int navigationBottom = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;// 获取导航栏下边距
        // 计算高度
        point.x = Math.abs(statusBarBottom - statusBarTop);
        point.y = Math.abs(navigationBottom - navigationTop);
        return point;
    }

    /**
     * 合并图像
     *
     * @param bitmap 照片
     */
    private void combineBitmaps(Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        AssetManager assets = mActivity.getResources().getAssets();
        Bitmap bitmapTop;
        Bitmap bitmapBottom;
        // Both images must be present in the app's assets; if one is missing, the IOException
        // leaves create before anything is saved.
        try (InputStream top = assets.open("top.png"); InputStream bottom = assets.open("bottom.png")) {
            bitmapTop = BitmapFactory.decodeStream(top);
            bitmapBottom = BitmapFactory.decodeStream(bottom);
        }

        int topHeight = bitmapTop.getHeight();
        int bottomHeight = bitmapBottom.getHeight();
        // Example: a 1080×2280 screenshot with a 200-pixel top image and a 150-pixel bottom image
        // gives a 1080×2630 canvas.
        int totalHeight = topHeight + h + bottomHeight;

        // The width comes from the screenshot alone, so an asset image wider than w is clipped and
        // a narrower one leaves the right side unfilled.
        Bitmap combinedBitmap = Bitmap.createBitmap(w, totalHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(bitmap, 0, topHeight, null); // 将截图绘制在顶部图片下方
        canvas.drawBitmap(bitmapTop, 0, 0, null); // 绘制顶部图片

        // 创建一个Paint对象用于设置水印文字的样式
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The size is in raw pixels. Because the image was already scaled to 1080 wide, the text
        // keeps the same proportion on every device.
        paint.setTextSize(36);
        paint.setAntiAlias(true);
        paint.setAlpha(204);// 80% opacity
        // 获取当前日期
        String currentDate = getCurrentDate();

        // 计算水印位置，位于右上角
        float x = w - getStringWidth(currentDate, paint) - 68;
        // x puts the text's right edge 68 pixels from the right border. y puts the baseline 80
        // pixels plus half the line height from the top; with a line height of 42 the baseline
        // lands at 101, inside the top band if that band is tall enough.
        float y = 80 + getStringHeight(paint) / 2;

        canvas.drawText(currentDate, x, y, paint);
        canvas.drawBitmap(bitmapBottom, 0, totalHeight - bottomHeight, null); // 绘制底部图片
        // The date string becomes part of the file name, spaces and colons included;
        // saveScreenshot also recycles combinedBitmap.
        String url = saveScreenshot(combinedBitmap, "示例应用-" + currentDate + ".png");
        bitmap.recycle();
        if (Objects.equals(url, "")) {
            Log.d(TAG, "水印生成失败");
        }
        // The listener is called after the file is written, on the same thread that called create.
        if (listener != null) {
            listener.callback(url);
        }
    }

    /**
     * 获取当前日期
     *
     * @return "yyyy年MM月dd日 HH:mm:ss"
     */
    private static String getCurrentDate() {
        Date currentDate = new Date();
        // The pattern is formatted with the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        return dateFormat.format(currentDate);
    }

    /**
     * 获取字符串宽度
     *
     * @param str   字符串
     * @param paint Paint
     * @return 宽度
     */
    private float getStringWidth(String str, Paint paint) {
        return paint.measureText(str);
    }

    // 获取字符串高度
    private float getStringHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative and descent positive, so the difference is the full line height.
        return fontMetrics.descent - fontMetrics.ascent;
    }

    /**
     * Returns the absolute path, or "" when the directory cannot be made or writing fails. The
     * bitmap is recycled after a write attempt, but not when the directory lookup returns null.
     */
    private String saveScreenshot(final Bitmap bitmap, String fileName) {
        final File screenshotFile = getScreenshotsDirectory(fileName);
        if (null == screenshotFile) {
            return "";
        }
        try (FileOutputStream fos = new FileOutputStream(screenshotFile)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return screenshotFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e));
        } finally {
            bitmap.recycle();
        }
        return "";
    }

    private File getScreenshotsDirectory(String fileName) {
        // getExternalCacheDir returns null when external storage is unavailable; requireNonNull
        // then throws a NullPointerException out of create.
        File outputDir = new File(Objects.requireNonNull(mActivity.getExternalCacheDir()).getPath(), "Screenshots");
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                return null;
            }
        } else {
            // Every regular file already in the directory is deleted before each save, so only the
            // newest screenshot is kept; subdirectories stay, and failed deletions are ignored.
            File[] files = outputDir.listFiles();
            if (null != files) {
                for (File file : files) {
                    if (file.isFile()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }

        return new File(outputDir, fileName);
    }

    public interface OnListener {
        /**
         * 截屏水印保存路径
         *
         * @param path 图片路径
         */
        void callback(String path);
    }
}
