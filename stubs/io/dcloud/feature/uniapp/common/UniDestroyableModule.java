package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the host runtime's module base class (served by no registry): the host creates the
 * module, sets mUniSDKInstance to the page's instance, and calls destroy() when the page goes away.
 */
public abstract class UniDestroyableModule {
    public UniSDKInstance mUniSDKInstance;

    public abstract void destroy();
}
