/*
 * Implements the uni-app application hooks with empty bodies, so neither main nor sub-process
 * creation does any plugin setup.
 */
package uni.dcloud.io.uniplugin_screenshothelper;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class ScreenShotHelper_AppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
    }
    @Override
    public void onSubProcessCreate(Application application) {

    }
}
