package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the host runtime's application hook (served by no registry): the host calls onCreate
 * in the main process and onSubProcessCreate in each other process of the app.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
