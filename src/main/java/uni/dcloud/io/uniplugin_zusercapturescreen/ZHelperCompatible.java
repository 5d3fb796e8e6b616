/*
 * Detects screenshots by watching the MediaStore image tables and judging the newest image after
 * each change. start registers observers for the internal and external image URIs. On each change
 * handleMediaContentChange reads the newest row, and checkScreenShot accepts it only if it was
 * taken after start and within the last 10 seconds, fits the screen in either orientation, and has
 * a path containing a screenshot keyword. An accepted path is stored in lastData and reported 500
 * ms later through a main-thread handler. Further notifications reset that timer, so a burst of
 * changes yields one report, and checkCallback skips paths already reported.
 */
package uni.dcloud.io.uniplugin_zusercapturescreen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 监听截屏事件
 */
public class ZHelperCompatible {
    //    重复路径时允许的时间差系数（乘以3600毫秒）
    private static final int DEFAULT_DELAY_TIME = 2;

    //    截屏文件路径关键词
    private static final String[] KEYWORDS = new String[]{
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "snap"
    };

    //    媒体库字段（路径、拍摄时间、添加时间、宽、高）
    private static final String[] MEDIA_PROJECTIONS = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };

    //    已回调的路径集合
    private final List<String> mHasCallbackPaths = new ArrayList<>();

    //    真实屏幕尺寸
    private static Point sScreenRealSize;

    //    状态
    private final AtomicBoolean running = new AtomicBoolean(false);


    private Context mContext;

    private OnScreenShotListener listener;

    /**
     * Set by start; checkScreenShot rejects images taken before it.
     */
    private long mStartListenTime;

    private ContentResolver mResolver;


    /**
     * With a null handler, onChange is delivered on a binder thread, so the query runs there; the
     * report itself is posted to the main looper.
     */
    private final ContentObserver mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);

    private final ContentObserver mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

    /**
     * Path of the last accepted image; shotCallBack reads it when the delay ends.
     */
    private String lastData;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable shotCallBack = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                String path = lastData;
                // checkCallback records the path as reported, so it runs last and only for a
                // non-empty path.
                if (path != null && !path.isEmpty() && !checkCallback(path)) {
                    listener.onShot(path);
                }
            }
        }
    };

    /**
     * sScreenRealSize is static: the first instance measures it from its own context and every
     * later instance reuses that value.
     */
    public ZHelperCompatible(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        mResolver = context.getApplicationContext().getContentResolver();
        mContext = context;
        if (sScreenRealSize == null) {
            // getRealSize includes the system bars, for example 1080×2400 on a phone in portrait.
            sScreenRealSize = getRealScreenSize();
        }
    }

    public void setScreenShotListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    private Point getRealScreenSize() {
        try {
            Point point = new Point();
            WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // Without a window manager the point stays 0×0, and checkScreenShot then rejects every
            // image of positive width or height.
            if (manager != null) {
                Display defaultDisplay = manager.getDefaultDisplay();
                defaultDisplay.getRealSize(point);
            }
            return point;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * A second start() on the same instance returns without registering observers again.
     */
    public void start() {
        if (isRunning()) {
            return;
        }

        running.set(true);
        mStartListenTime = System.currentTimeMillis();
        // 注册监听内部存储变化
        mResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        // 注册监听外部存储变化
        mResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }
        running.set(false);
        mResolver.unregisterContentObserver(mInternalObserver);
        mResolver.unregisterContentObserver(mExternalObserver);
        // After stop, a later start gets no reports until setScreenShotListener is called again,
        // because the observers skip changes while listener is null.
        listener = null;
    }

    public interface OnScreenShotListener {
        void onShot(String path);
    }

    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            Log.v("console", String.valueOf(contentUri));
            Bundle queryArgs = new Bundle();
            // Descending with a limit of 1, so only the newest row by DATE_ADDED is read.
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.ImageColumns.DATE_ADDED});
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            // This query overload that takes a Bundle needs Android 8.0 (API 26) or later.
            cursor = mResolver.query(contentUri, MEDIA_PROJECTIONS, queryArgs, null);
            if (cursor == null) {
                return;
            }
            Log.v("console", String.valueOf(cursor.moveToFirst()));
            if (!cursor.moveToFirst()) {
                return;
            }
            int pathIndex = cursor.getColumnIndex(MEDIA_PROJECTIONS[0]);
            int takenIndex = cursor.getColumnIndex(MEDIA_PROJECTIONS[1]);
            // DATA holds the file path; DATE_TAKEN is in milliseconds since the epoch.
            String data = cursor.getString(pathIndex);
            long dateTaken = cursor.getLong(takenIndex);

            if (!data.isEmpty()) {
                // 处理监听到的资源
                if (TextUtils.equals(lastData,data)){
                    // When the same path comes back, it is treated as another notification for an
                    // image already accepted. If it was taken less than 2 × 3600 = 7200 ms ago,
                    // the timer restarts, so the report fires 500 ms after the last notification.
                    long now = System.currentTimeMillis();
                    if (now - dateTaken < DEFAULT_DELAY_TIME * 3600) {
                        handler.removeCallbacks(shotCallBack);
                        handler.postDelayed(shotCallBack, 500L);
                    }
                }else if (checkScreenShot(data, dateTaken, cursor)){
                    // A new path that passes the checks replaces lastData and reschedules the
                    // report, so of two screenshots less than 500 ms apart only the later is
                    // reported.
                    handler.removeCallbacks(shotCallBack);
                    lastData = data;
                    handler.postDelayed(shotCallBack, 500L);
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked on the thread that delivered the change.
            throw new RuntimeException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // 防止同一个path多次回调
    private boolean checkCallback(String imagePath) {
        if (mHasCallbackPaths.contains(imagePath)) {
            return true;
        }

        // 大于等于20条就移除前5条
        if (mHasCallbackPaths.size() >= 20) {
            // Example: at 20 entries the oldest five are dropped, leaving 15, and the new path
            // makes 16, so the history never exceeds 20.
            mHasCallbackPaths.subList(0, 5).clear();
        }

        mHasCallbackPaths.add(imagePath);
        return false;
    }

    private boolean checkScreenShot(String data, long dateTaken, Cursor cursor) {
        if (dateTaken < mStartListenTime) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The image must have been taken within the last 10 000 ms.
        if (now - dateTaken > 10 * 1000) {
            return false;
        }

        int indexWidth = cursor.getColumnIndex(MEDIA_PROJECTIONS[3]);
        int indexHeight = cursor.getColumnIndex(MEDIA_PROJECTIONS[4]);
        int width = cursor.getInt(indexWidth);
        int height = cursor.getInt(indexHeight);

        boolean sizeValid = true;
        if (sScreenRealSize != null) {
            // Example with a 1080×2400 screen: a 2400×1080 landscape image passes and a 1440×2560
            // image fails. An unset size of 0×0 passes.
            sizeValid = ((width <= sScreenRealSize.x && height <= sScreenRealSize.y) || (height <= sScreenRealSize.x && width <= sScreenRealSize.y));
        }
        if (!sizeValid) {
            return false;
        }

        if (TextUtils.isEmpty(data)) {
            return false;
        }
        // Lowercasing lets "Screenshot_x.png" match; "snap" matches any path that contains it
        // anywhere.
        data = data.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (data.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each observer keeps its own URI, so a change is queried only in the table that reported it.
     */
    private class MediaContentObserver extends ContentObserver {

        private final Uri mContentUri;

        public MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes are ignored while no listener is set, including those before
            // setScreenShotListener is first called.
            if (listener != null) {
                handleMediaContentChange(mContentUri);
            }
        }
    }
}
