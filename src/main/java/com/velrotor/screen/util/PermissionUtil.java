/*
 * Singleton that asks for runtime permissions and reports the outcome through one stored listener.
 * requestPermissions covers the audio and notification-policy permissions. requestFilePermission
 * covers storage: on API 30 and later it opens the all-files settings screen, and on older
 * versions it shows the runtime dialog. When nothing is missing, the listener is called at once
 * with success. Otherwise the listener is kept and reported only when the host activity forwards
 * onRequestPermissionsResult or onActivityResult here with the same request code. There is one
 * listener slot, so a second request sent before the first reports replaces the first listener.
 */
package com.velrotor.screen.util;

import static android.Manifest.permission.ACCESS_NOTIFICATION_POLICY;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Request code 32, used for both the runtime dialog and the settings-screen result; the two
     * result methods filter on it.
     */
    private static final int PERMISSION_REQ_ID = 1 << 5;

    private static PermissionUtil instance;

    public void requestPermissions(Activity activity, OnPermissionListener permissionListener) {

        // A null activity skips every check and falls through to an immediate success report.
        if (activity != null) {
            List<String> permissions = new ArrayList<>();

            //Manifest.permission#MODIFY_AUDIO_SETTINGS
            if (ActivityCompat.checkSelfPermission(activity, MODIFY_AUDIO_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(MODIFY_AUDIO_SETTINGS);
            }

            //Manifest.permission#RECORD_AUDIO
            if (ActivityCompat.checkSelfPermission(activity, RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(RECORD_AUDIO);
            }

            // The grant check runs first, but the permission is added only on API 23 and later.
            if (ActivityCompat.checkSelfPermission(activity, ACCESS_NOTIFICATION_POLICY)
                    != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissions.add(ACCESS_NOTIFICATION_POLICY);
            }

            // The listener is stored only when a request is actually sent, so the result callbacks
            // have someone to report to.
            if (permissions.size() > 0) {
                mPermissionListener = permissionListener;
                // request permission
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }

        if (permissionListener != null) {
            permissionListener.onCompleted(true, "");
        }
    }

    public void requestFilePermission(Activity activity, OnPermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Reports success at once when all-files access is already granted; otherwise the
            // answer arrives through onActivityResult.
            if (!Environment.isExternalStorageManager()) {
                mPermissionListener = permissionListener;
                //应用没有拥有被授予 “所有文件访问” 权限，引导用户前往设置
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, PERMISSION_REQ_ID);
            } else {
                if (permissionListener != null) {
                    permissionListener.onCompleted(true, "");
                }
            }
        } else {
            if (activity != null) {
                List<String> permissions = new ArrayList<>();

                //Manifest.permission#WRITE_EXTERNAL_STORAGE
                if (ActivityCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(WRITE_EXTERNAL_STORAGE);
                }

                //Manifest.permission#READ_EXTERNAL_STORAGE
                if (ActivityCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(READ_EXTERNAL_STORAGE);
                }

                if (permissions.size() > 0) {
                    mPermissionListener = permissionListener;
                    // request permission
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
                    return;
                }
            }

            if (permissionListener != null) {
                permissionListener.onCompleted(true, "");
            }
        }
    }


    /**
     * Receives true with an empty name on success, or false with a user-facing message that may be
     * empty.
     */
    public interface OnPermissionListener {

        void onCompleted(boolean isSuccessful, String permissionName);

    }

    /**
     * Creation is checked again inside the class lock, so a caller that lost the race reuses the
     * instance built first.
     */
    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Held from a request until the matching result method reports, then cleared.
     */
    private OnPermissionListener mPermissionListener;

    private PermissionUtil() {
    }


    /**
     * Acts only for PERMISSION_REQ_ID on API 30+. It reports from the current all-files state and
     * ignores resultCode. Each result method lets go of the listener once it has reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQ_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(true, "");
                }
            } else {
                if (mPermissionListener != null) {
                    //权限未获得
                    mPermissionListener.onCompleted(false, "存储权限获取失败");
                }
            }
            mPermissionListener = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grant array, as from an interrupted dialog, returns early and keeps the
        // listener for a later result.
        if (requestCode != PERMISSION_REQ_ID || grantResults == null || grantResults.length <= 0) {
            return;
        }
        boolean hasAllGranted = true;

        // Reports only the first denied permission and then stops scanning. For example, results
        // {GRANTED, DENIED} for {MODIFY_AUDIO_SETTINGS, RECORD_AUDIO} give onCompleted(false,
        // microphone message).
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                hasAllGranted = false;
                if (mPermissionListener != null) {
                    //权限未获得
                    mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    break;
                }
            }

        }

        if (hasAllGranted && mPermissionListener != null) {
            //权限全部获得
            mPermissionListener.onCompleted(true, "");
        }
        mPermissionListener = null;
    }

    /**
     * Maps four permissions to a message; any other, such as MODIFY_AUDIO_SETTINGS or
     * ACCESS_NOTIFICATION_POLICY, gives an empty string.
     */
    private String getPermissionMsg(String permissionName) {
        String msg = "";
        if (permissionName.equals(WRITE_EXTERNAL_STORAGE)) {
            msg = "存储卡写权限被禁止啦！";
        } else if (permissionName.equals(CAMERA)) {
            msg = "相机权限被禁止啦！";
        } else if (permissionName.equals(RECORD_AUDIO)) {
            msg = "麦克风权限被禁止啦！";
        } else if (permissionName.equals(READ_EXTERNAL_STORAGE)) {
            msg = "存储卡读权限被禁止啦！";
        }
        return msg;
    }
}
