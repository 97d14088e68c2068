/*
 * Stand-in for the WeChat app under Robolectric, for AppHost and the tests. It installs the package
 * com.tencent.mm with the signature that the WeChat SDK checks (read from the SDK at run time) and
 * the pay entry meta-data, takes the requests that the SDK starts, and answers them as WeChat does,
 * through the SDK's own channel, into the app's wxapi activities: sign-in and share succeed, and a
 * payment is never made (it answers with an error code).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    public static void install(Application app) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The requests the app has sent to WeChat since the last call, as their extras. */
    public static List<Bundle> requests(Application app) {
        List<Bundle> requests = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                requests.add(intent.getExtras());
            }
        }
        return requests;
    }

    /** Answers each request the app has sent: sign-in with a code and its state, share with success, pay unpaid. */
    public static void answer(Application app) {
        for (Bundle request : requests(app)) {
            BaseResp resp;
            switch (request.getInt("_wxapi_command_type")) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Req auth = new SendAuth.Req(request);
                    SendAuth.Resp authResp = new SendAuth.Resp();
                    authResp.code = UUID.randomUUID().toString();
                    authResp.state = auth.state;
                    resp = authResp;
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    resp = new PayResp();
                    resp.errCode = BaseResp.ErrCode.ERR_COMM;
                    resp.errStr = "WeChat stand-in: no payment made";
                    break;
                default:
                    resp = new SendMessageToWX.Resp();
            }
            resp.transaction = request.getString("_wxapi_basereq_transaction");
            reply(app, resp);
        }
    }

    /** Sends an answer the way WeChat does and starts the wxapi activity that it reaches. */
    public static void reply(Application app, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + (resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
