/*
 * Registers the app's six plugin classes with Capacitor's bridge activity, before super.onCreate
 * builds the bridge that loads registered plugins.
 */
package com.dalvanex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ImageMergePlugin.class);
        registerPlugin(NetworkManagerPlugin.class);
        registerPlugin(QiniuUploadPlugin.class);
        registerPlugin(ThumbnailGenerate.class);
        registerPlugin(WechatPlugin.class);
        registerPlugin(ZipPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
