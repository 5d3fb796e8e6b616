/*
 * Exposes watermark creation to the uni-app JavaScript side; the call runs on the UI thread. It
 * builds a ZScreenshotWatermark for the page's Activity and answers the JavaScript callback once
 * with a JSON object holding the path and a code of "error" for an empty path or "success"
 * otherwise.
 */
package uni.dcloud.io.uniplugin_zscreenshotwatermark;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.IOException;
import java.util.Objects;

public class ZScreenshotWatermarkModule extends UniDestroyableModule {
    final private String TAG = "console";

    @UniJSMethod(uiThread = true)
    public void create(final String url, final UniJSCallback callback) throws IOException {
        Log.d(TAG, "执行生成截屏水印事件");
        // When the SDK context is not an Activity, nothing runs and the callback is never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            ZScreenshotWatermark watermark = new ZScreenshotWatermark(url, activity);
            watermark.create(path -> {
                Log.v(TAG, "截屏路径：" + path);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", Objects.equals(path, "") ? "error" : "success");
                jsonObject.put("path", path);
                callback.invoke(jsonObject);
            });
        }
    }

    @Override
    public void destroy() {
        Log.v(TAG, "");
    }
}
