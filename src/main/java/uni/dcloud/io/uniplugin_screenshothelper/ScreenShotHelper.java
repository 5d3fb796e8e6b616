/*
 * Detects screenshots by watching both MediaStore image tables for changes. Each change runs a
 * query for the newest row by DATE_ADDED. A new path is accepted only if checkScreenShot finds it
 * taken after start(), at most 10 seconds old, no larger than the screen in either orientation,
 * and named with a screenshot keyword. An accepted path goes into lastData, and shotCallBack is
 * posted 500 ms later on the main looper; each accepted change cancels the pending post first, so
 * a burst of changes collapses into one report. shotCallBack then drops paths already reported
 * before calling the listener.
 */
package uni.dcloud.io.uniplugin_screenshothelper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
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

public class ScreenShotHelper {
    //读取媒体数据库时需要读取的列
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };

    //截屏依据中的路径判断关键字
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "snap","截屏"
    };

    /**
     * Static, so the size is measured once from the first Context given and then shared by every
     * instance.
     */
    private static Point sScreenRealSize;

    // 已回调过的路径集合（达到20个时移除最早的5个）
    private final List<String> mHasCallbackPaths = new ArrayList<>();

    /**
     * A second start() on the same instance returns without registering observers again.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    // 内部存储器内容观察者
    private final ContentObserver mInternalObserver;

    // 外部存储器内容观察者
    private final ContentObserver mExternalObserver;

    private ContentResolver mResolver;
    private Context mContext;

    /**
     * Set by start(); rows whose DATE_TAKEN is earlier than this are never treated as screenshots.
     */
    private long mStartListenTime;

    //监听的回调函数
    private OnScreenShotListener listener;

    /**
     * Path of the last accepted screenshot. It is read only when shotCallBack runs, so a later
     * accepted path replaces the one a pending post would have reported.
     */
    private String lastData;

    private final Runnable shotCallBack = new Runnable() {
        @Override
        public void run() {
            // A null listener, as after stop(), drops the pending report.
            if (null != listener) {
                String data = lastData;
                if (data != null && !data.isEmpty()
                        && !checkCallback(data)) {
                    //回调方法并传递截屏图片路径
                    listener.onShot(data);
                }
            }
        }
    };


    /**
     * Sends each change on its table to handleMediaContentChange, but ignores changes while no
     * listener is set.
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
            if (null != listener) {
                handleMediaContentChange(mContentUri);
            }
        }

    }

    public ScreenShotHelper() {
        // No Handler is given, so onChange runs on whatever thread delivers it; the main-looper
        // handler below is what moves the final report to the UI thread.
        this.mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);
        this.mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ScreenShotHelper(Context context) {
        this();
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        // Only this constructor sets mResolver, which start() and stop() both use.
        this.mResolver = context.getApplicationContext().getContentResolver();
        this.mContext = context;
        if (null == sScreenRealSize) {
            // 获取屏幕真实的分辨率
            sScreenRealSize = getRealScreenSize();
        }
    }

    /**
     * 设置截屏监听器
     *
     * @param listener 监听到截屏后调用
     */
    public void setScreenShotListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    /**
     * 获取屏幕分辨率
     *
     * @return 屏幕分辨率
     */
    private Point getRealScreenSize() {
        Point screenSize = null;
        try {
            screenSize = new Point();
            // If no WindowManager is returned, the Point stays at 0x0.
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = null;
            if (wm != null) {
                defaultDisplay = wm.getDefaultDisplay();
                defaultDisplay.getRealSize(screenSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * 开始监听
     */
    public void start() {
        if (isRunning()) return;
        running.set(true);
        // Taken before registration, so every row the observers see can be compared against it in
        // checkScreenShot.
        mStartListenTime = System.currentTimeMillis();
        // 注册内容观察者
        mResolver.registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        mResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    /**
     * 停止截屏监听
     */
    public void stop() {
        if (!isRunning()) return;
        running.set(false);
        // 取消注册内容观察者
        mResolver.unregisterContentObserver(mInternalObserver);
        mResolver.unregisterContentObserver(mExternalObserver);
        this.listener = null;
    }

    /**
     * 处理媒体数据库的内容改变
     */
    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // 数据改变时查询数据库中最后加入的一条数据
            Log.v("console", String.valueOf(contentUri));

            Bundle bundle = new Bundle();
            // Newest row first by DATE_ADDED, limited to one, so only the most recently added
            // image is examined per change.
            bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Files.FileColumns.DATE_ADDED});
            bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
            bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);

            cursor = mResolver.query(contentUri, MEDIA_PROJECTIONS, bundle, null);
            if (cursor == null) {
                return;
            }
            Log.v("console", String.valueOf(cursor.moveToFirst()));
            // An empty table returns without touching lastData or the pending post.
            if (!cursor.moveToFirst()) return;

            //按照日期降序，取第一个，也就是最新添加的照片
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            // 获取媒体文件路径。
            String data = cursor.getString(dataIndex);
            // 获取媒体文件创建时间
            long dateTaken = cursor.getLong(dateTakenIndex);

            // 路径与上次相同时只重新延时回调，否则先校验是否为截屏
            if (!data.isEmpty()) {
                // The same path arriving again only pushes back the pending report;
                // checkScreenShot is not run again for it.
                if (TextUtils.equals(lastData, data)) {
                    // Re-posting happens only while currentTimeMillis() minus dateTaken is below
                    // 7200; otherwise any pending post still fires on its original schedule.
                    if (System.currentTimeMillis() - dateTaken < 2 * 3600L) {
                        // 重置取消截屏事件
                        handler.removeCallbacks(shotCallBack);
                        // 发1个延时500毫秒的回调。
                        handler.postDelayed(shotCallBack, 500);
                    }

                } else {
                    // A new path must pass every check; a rejected path leaves lastData and any
                    // pending post untouched.
                    if (checkScreenShot(data, dateTaken, cursor)) {
                        // 重置取消截屏事件
                        handler.removeCallbacks(shotCallBack);
                        // 更新最后一个截屏数据。
                        lastData = data;
                        // 发1个延时500毫秒的回调。
                        handler.postDelayed(shotCallBack, 500);
                    }
                }
            }
        } catch (Exception e) {
            // A failed query, a missing column or a null DATA value ends in this catch, and the
            // cursor is still closed below.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 获取当前图片的宽和高
     *
     * @param dataString 文件路径
     * @return 当前图片size
     */
    private Point getImageSize(String dataString) {
        Point point = new Point();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the image bounds are read into outWidth and outHeight
        // and no bitmap is allocated.
        BitmapFactory.decodeFile(dataString, options);
        point.set(options.outWidth, options.outHeight);
        return point;
    }

    /**
     * Bound to the main looper, so shotCallBack and the listener call it makes run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 判断路径是否已回调过，未回调过则记录下来
     *
     * @param imagePath 图片的路径
     * @return true：已回调过
     */
    private boolean checkCallback(String imagePath) {
        //判断是否处理过
        if (mHasCallbackPaths.contains(imagePath)) {
            return true;
        }

        // Keeps at most 20 paths: when the list already holds 20, the first 5 are removed before
        // adding, leaving 16.
        if (mHasCallbackPaths.size() >= 20) {
            //若缓存的路径太多，则移除前5个
            for (int i = 0; i < 5; i++) {
                mHasCallbackPaths.remove(0);
            }
        }
        //回调加入集合
        mHasCallbackPaths.add(imagePath);
        return false;
    }

    /**
     * 从截屏时间，尺寸（手机的尺寸），路径名中判断出是否为截屏，是否调用回调
     *
     * @param data      图片的路径
     * @param dateTaken 照片的创建时间（ms）
     * @param cursor    数据库游标
     * @return true：调用回调， false 不调用
     */
    private boolean checkScreenShot(String data, long dateTaken, Cursor cursor) {
        /**
         * 判断依据一: 时间判断
         */
        //如果图片时间小于开始监听的时间，则不作处理
        if (dateTaken < mStartListenTime) {
            return false;
        }

        // 计算实际时间差（毫秒）。
        long diff = System.currentTimeMillis() - dateTaken;
        // 若大于10秒，则不判定为截屏。
        if (diff > 10 * 1000L) {
            return false;
        }

        /**
         * 判断依据二: 尺寸判断
         */
        int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
        int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
        int width = cursor.getInt(widthIndex);
        int height = cursor.getInt(heightIndex);

        if (sScreenRealSize != null) {
            //如果图片尺寸超出屏幕，则认为不是截屏
            if (!((width <= sScreenRealSize.x && height <= sScreenRealSize.y) ||
                    (height <= sScreenRealSize.x && width <= sScreenRealSize.y))) {
                return false;
            }
        }


        /**
         * 判断依据三: 路径判断
         */
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        // Lowercasing lets "Screenshots" match the keyword screenshot; the Chinese keyword is
        // unaffected by case.
        data = data.toLowerCase();
        // 判断图片路径是否含有指定的关键字之一，如果有，则认为当前截屏了
        for (String keyword : KEYWORDS) {
            if (data.contains(keyword)) {
                return true;
            }
        }
        return false;
    }


    public interface OnScreenShotListener {
        public void onShot(String imagePath);
    }
}
