// Stand-in for the Weex host's JSCallback (uni-app runtime, not served by any registry): just what
// this plugin calls, for compiling and testing. The host's own class wins in a real app.
package com.taobao.weex.bridge;

/**
 * Hands data back to a page's JS function.
 */
public interface JSCallback {
    /**
     * Calls the function once; the host then drops it.
     */
    void invoke(Object data);

    /**
     * Calls the function and keeps it for later calls.
     */
    void invokeAndKeepAlive(Object data);
}
