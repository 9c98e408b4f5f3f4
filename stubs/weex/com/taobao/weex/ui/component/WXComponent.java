// Stand-in for the Weex host's WXComponent (uni-app runtime, not served by any registry): just
// what this plugin calls, for compiling and testing. The host's own class wins in a real app.
package com.taobao.weex.ui.component;

import android.view.View;

/**
 * A page component and the native view that shows it.
 */
public class WXComponent<T extends View> {
    private final T hostView;

    public WXComponent(T hostView) {
        this.hostView = hostView;
    }

    public T getHostView() {
        return hostView;
    }
}
