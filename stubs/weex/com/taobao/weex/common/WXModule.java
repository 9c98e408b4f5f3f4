// Stand-in for the Weex host's WXModule (uni-app runtime, not served by any registry): just what
// this plugin calls, for compiling and testing. The host's own class wins in a real app.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a native module. The host sets the instance when it creates the module and forwards
 * the activity's life cycle.
 */
public class WXModule {
    protected WXSDKInstance mWXSDKInstance;

    private final Map<String, WXComponent> components = new HashMap<>();

    public void setWXSDKInstance(WXSDKInstance instance) {
        mWXSDKInstance = instance;
    }

    /**
     * Registers the component that a page's ref names.
     */
    public void registerComponent(String ref, WXComponent component) {
        components.put(ref, component);
    }

    public WXComponent findComponent(String ref) {
        return components.get(ref);
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
