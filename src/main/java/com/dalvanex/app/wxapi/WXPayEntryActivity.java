/*
 * Receives WeChat's replies to payment requests made through WechatPlugin.pay. Each intent that
 * reaches onCreate or onNewIntent goes to handleIntent, which calls onReq or onResp on this
 * activity. For a PayResp, onResp returns the user to MainActivity and then, after a short delay,
 * raises a success or failure window event through the Bridge that WechatPlugin published. Other
 * response types only bring MainActivity forward.
 */
package com.dalvanex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.dalvanex.app.MainActivity;
import com.dalvanex.app.WechatPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the WeChat API
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);

        // Access Capacitor Bridge
        bridge = WechatPlugin.BridgeHolder.getInstance();
        if (bridge == null) {
            Log.e("WXPayEntryActivity", "Capacitor Bridge is not available");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The latest intent replaces the one from creation before it is handled.
        setIntent(intent); // Set the new intent to the activity
        api.handleIntent(intent, this); // Handle WeChat intent as before
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests from WeChat are not handled
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Bring the main activity to the front
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already running, it is reused and everything above it is cleared,
        // rather than a new copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (baseResp instanceof PayResp ) {
            PayResp payResp = (PayResp) baseResp;
            JSObject data = new JSObject();
            data.put("errCode", payResp.errCode);
            data.put("errStr", payResp.errStr);
            data.put("transaction", payResp.transaction);
            data.put("openId", payResp.openId);

            // Only ERR_OK counts as success. Cancels and errors both raise onWeChatPaymentFailure,
            // and the listener has to read errCode to tell them apart.
            String eventName = payResp.errCode == BaseResp.ErrCode.ERR_OK ? "onWeChatPaymentSuccess" : "onWeChatPaymentFailure";
              // Delay to ensure activity is in the foreground
            new Handler().postDelayed(() -> {
                if (bridge != null) {
                    bridge.triggerJSEvent(eventName, "window", data.toString());
                }
            }, 300);
        }
    }
}
