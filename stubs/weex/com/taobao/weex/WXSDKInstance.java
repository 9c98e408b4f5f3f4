// Stand-in for the Weex host's WXSDKInstance (uni-app runtime, not served by any registry): just
// what this plugin calls, for compiling and testing. The host's own class wins in a real app.
package com.taobao.weex;

import android.content.Context;

/**
 * One page instance of the host; its context is the hosting Activity.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
