package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the host runtime's JS callback (served by no registry), handed in by the host:
 * invoke answers the page once, invokeAndKeepAlive answers it and keeps the callback for later answers.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
