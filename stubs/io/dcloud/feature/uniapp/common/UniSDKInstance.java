package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the host runtime's page instance (served by no registry): the host gives each module
 * one, and it answers the page's Activity as its context.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
