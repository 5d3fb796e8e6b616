/*
 * Builds a notification from an optional fastjson config, falling back to the app's own icon and
 * label. On Android O and later it caches the NotificationManager on first use and creates one
 * channel, keyed by the package name, the first time through. Because the flag is static, later
 * calls reuse that channel and their lights, colour and badge keys have no effect. Any exception
 * in the whole build, such as an unparsable lightColor or a missing entry activity class, is
 * printed and gives a null return, so callers must handle null. getString and getBooleanValue
 * supply the key-or-default lookups used throughout.
 */
package cn.alralio.screenrecord.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

public class NotificationUtil {
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundMediaProjection";
    private static NotificationManager notificationManager;
    /**
     * Set only after createNotificationChannel returns, so a failure before it, such as a bad
     * lightColor, leaves it false and the next call tries again.
     */
    private static boolean isCreatedChannel = false;
    public static final int NOTIFY_ID = 2023;

    /**
     * 创建自定义通知
     */
    public static Notification buildNotification(Context context, JSONObject notification) {
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                }
                // The package name doubles as the channel id, so the channel created here and the
                // builder below use the same id.
                String channelId = context.getPackageName();
                if (!isCreatedChannel) {
                    NotificationChannel channel = new NotificationChannel(channelId,
                            NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    // 开启指示灯，如果设备有的话。
                    channel.enableLights(getBooleanValue(notification, "enableLights", true));
                    // 设置指示灯颜色
                    channel.setLightColor(Color.parseColor(getString(
                            notification, "lightColor", "#0000FF")
                    ));
                    // 是否显示角标
                    channel.setShowBadge(getBooleanValue(notification, "showBadge", true));
                    notificationManager.createNotificationChannel(channel);
                    isCreatedChannel = true;
                }
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
            String appName = "应用";
            // Stays 0 if the package lookup fails, and the small-icon fallbacks below then pass 0.
            int iconRes = 0;
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                iconRes = packageInfo.applicationInfo.icon;
                int labelRes = packageInfo.applicationInfo.labelRes;
                // labelRes is 0 when the label is a literal string rather than a resource;
                // getString then throws, the catch prints it, and appName keeps its default.
                appName = context.getResources().getString(labelRes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A null config gives the app icon. smallIconPath wins when both icon keys are
                // present.
                if (notification != null && notification.containsKey("smallIconPath")) {
                    builder.setSmallIcon(Icon.createWithFilePath(notification.getString("smallIconPath")));
                }else if(notification != null && notification.containsKey("smallIcon")){
                    // A null result from convertToBitmap falls back to the app icon rather than
                    // leaving the small icon unset.
                    Bitmap smallIconBitmap = ConvertUtil.convertToBitmap(notification.getString("smallIcon"));
                    if (smallIconBitmap!=null){
                        builder.setSmallIcon(Icon.createWithBitmap(smallIconBitmap));
                    }else{
                        builder.setSmallIcon(iconRes);
                    }
                }else{
                    builder.setSmallIcon(iconRes);
                }
            }else{
                builder.setSmallIcon(iconRes);
            }

            // Set only when the config supplies the key and it converts; otherwise the
            // notification has no large icon.
            if (notification != null && notification.containsKey("largeIcon")){
                Bitmap largeIconBitmap = ConvertUtil.convertToBitmap(notification.getString("largeIcon"));
                if (largeIconBitmap!=null){
                    builder.setLargeIcon(largeIconBitmap);
                }
            }
            // The title defaults to the app label: a null config gives appName, while
            // {"contentTitle":"Rec"} gives Rec.
            String contentTitle = getString(notification, "contentTitle", appName);
            String contentText = getString(notification, "contentText", "正在后台运行");
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setWhen(System.currentTimeMillis());
            // uniapp
            Intent intent = new Intent(context, Class.forName("io.dcloud.PandoraEntryActivity"));
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(pendingIntent);
            // 应用标题 应用图标 应用名字 通知时间
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same label lookup as buildNotification, but it catches any Throwable and returns an empty
     * string instead of a fixed default.
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * A missing config or a missing key yields the default, and only a present key is read:
     * {"showBadge":false} turns the badge off while {} keeps true.
     */
    public static boolean getBooleanValue(JSONObject notification, String key, boolean defaultValue) {
        if (null == notification) return defaultValue;
        if (notification.containsKey(key))
            return notification.getBooleanValue(key);
        return defaultValue;
    }

    public static String getString(JSONObject notification, String key, String defaultValue) {
        if (null == notification) return defaultValue;
        if (notification.containsKey(key))
            return notification.getString(key);
        return defaultValue;
    }

}
