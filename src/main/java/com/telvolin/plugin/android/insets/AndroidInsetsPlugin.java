/*
 * Exposes the activity's insets to JavaScript as one call that resolves with an object holding top
 * and bottom in density-independent units.
 */
package com.telvolin.plugin.android.insets;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AndroidInsets")
public class AndroidInsetsPlugin extends Plugin {

    private AndroidInsets implementation;

    @Override
    public void load() {
        // Built in load so the activity is available before topAndBottom uses it.
        implementation = new AndroidInsets(this.getActivity());
    }

    @PluginMethod
    public void topAndBottom(PluginCall call) {
        float statusBarHeight = implementation.getTop();
        float bottomInsetHeight = implementation.getBottom();

        JSObject ret = new JSObject();
        ret.put("top", statusBarHeight);
        ret.put("bottom", bottomInsetHeight);
        call.resolve(ret);
    }
}
