/*
 * Robolectric tests of ZFileSaveByJs, which takes an options object with a path and success, fail
 * and complete callbacks, and saves through a document picker. Each test writes report.txt into
 * the files directory and calls save. Where a picker is started, the test answers it through the
 * shadow activity, and the entry activity passes that result to its registered result listeners.
 * Each callback call is logged in calls as its name followed by either the error code and message
 * or the plain result, so the expected lists fix both order and content.
 */
package uts.sdk.modules.zFileSave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.uniapp.IUniError;
import io.dcloud.uts.UTSCallback;
import uni.UNI570CFA9.Host;

/** Job 7: the JS form saves a file where the picker answers, or fails with the codes of myAPIErrors. */
@RunWith(RobolectricTestRunner.class)
public class ZFileSaveTest {
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private File source;

    @Before
    public void setUp() throws Exception {
        activity = Host.start();
        source = new File(activity.getFilesDir(), "report.txt");
        Files.write(source.toPath(), "saved bytes".getBytes(StandardCharsets.UTF_8));
    }

    private UTSCallback record(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                Object res = args[0];
                // IUniError results are flattened to code and message so that they compare as
                // strings; any other result is appended as it is.
                calls.add(name + " " + (res instanceof IUniError
                        ? ((IUniError) res).getErrCode() + " " + ((IUniError) res).getErrMsg() : res));
                return null;
            }
        };
    }

    private void save(String path) {
        OptionJSONObject options = new OptionJSONObject();
        options.setPath(path);
        options.setSuccess(record("success"));
        options.setFail(record("fail"));
        options.setComplete(record("complete"));
        IndexKt.ZFileSaveByJs(options);
    }

    /** The picker's answer to the save request: a Uri to write to, or a cancel. */
    private Intent answerPicker(int resultCode, Intent result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Every save request is expected to use request code 42; answering through the activity
        // lets its result listeners see the answer.
        assertEquals(42, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        return request.intent;
    }

    @Test
    public void savesTheFileWhereThePickerAnswers() throws Exception {
        save("file://" + source.getPath());
        File target = new File(activity.getCacheDir(), "picked.txt");
        Intent request = answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The picker is offered the source's file name and the text/plain type.
        assertEquals("report.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", request.getType());
        // The target must hold exactly the source's bytes.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        assertEquals(Arrays.asList("success 保存成功", "complete 保存成功"), calls);
    }

    /** A cancel fails with -2; the next save's result is that save's alone. */
    @Test
    public void cancelFailsWithMinusTwo() {
        save(source.getPath());
        answerPicker(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("fail -2 用户取消保存文件", "complete -2 用户取消保存文件"), calls);
        // A second save after the cancel adds only its own success and complete, so the earlier
        // failure is not reported again.
        save(source.getPath());
        answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "next.txt"))));
        assertEquals(Arrays.asList("fail -2 用户取消保存文件", "complete -2 用户取消保存文件",
                "success 保存成功", "complete 保存成功"), calls);
    }

    @Test
    public void missingFileAndWebLinkFailAtOnce() {
        save(new File(activity.getFilesDir(), "missing.txt").getPath());
        save("https://example.com/report.txt");
        // Neither failing path starts a picker, so both fail before any activity is launched.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A missing local file and an https link both fail with this same code and message.
        String error = "9010003 保存失败：文件路径不正确";
        assertEquals(Arrays.asList("fail " + error, "complete " + error, "fail " + error, "complete " + error), calls);
    }
}
