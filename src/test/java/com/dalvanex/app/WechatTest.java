/*
 * Robolectric tests for the Wechat plugin that read the requests it leaves in the installed
 * WeChatApp and feed replies back. A login code and a denial must reach the JS side as events. Pay
 * options must arrive unchanged in a PayReq, and its result must be reported. shareURL must build
 * a web page message whose thumbnail comes from an image served on a local HTTP server.
 */
package com.dalvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import stubs.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    @Rule
    public final AppHost host = new AppHost();

    private Bundle onlyRequest() {
        // Fails unless exactly one request is there; the SDK classes below rebuild it from its
        // Bundle.
        List<Bundle> requests = WeChatApp.requests(host.app);
        assertEquals(1, requests.size());
        return requests.get(0);
    }

    @Test
    public void loginCodeReachesTheJsSideWithCodeAndState() throws Exception {
        host.call("Wechat", "loginCode", "{}");
        // WeChatApp.answer supplies the reply here, and the event must carry a non-empty code and
        // the plugin's fixed state.
        WeChatApp.answer(host.app);
        JSONObject event = host.waitFor("onWeChatCodeReceived");
        assertTrue(event.getString("code").length() > 0);
        assertEquals("wx_oauth_authorization_state", event.getString("state"));

        host.call("Wechat", "loginCode", "{}");
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // The reply reuses the state from the plugin's own request.
        denied.state = new SendAuth.Req(onlyRequest()).state;
        WeChatApp.reply(host.app, denied);
        assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, host.waitFor("onWeChatCodeError").getInt("errCode"));
    }

    @Test
    public void payReachesWeChatAndItsAnswerTheJsSide() throws Exception {
        // Each option maps to a PayReq field, with the JS option package becoming packageValue.
        host.call("Wechat", "pay", "{partnerId: '1900000109', prepayId: 'wx201410272009395522657a690389285100', package: 'Sign=WXPay',"
                + " nonceStr: 'n0nce', timeStamp: '1414561699', sign: 'C380BEC2BFD727A4B6845133519F3AD6'}");
        PayReq request = new PayReq();
        request.fromBundle(onlyRequest());
        assertEquals("1900000109 wx201410272009395522657a690389285100 Sign=WXPay n0nce 1414561699 C380BEC2BFD727A4B6845133519F3AD6",
                String.join(" ", request.partnerId, request.prepayId, request.packageValue, request.nonceStr, request.timeStamp, request.sign));
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        WeChatApp.reply(host.app, paid);
        assertEquals(0, host.waitFor("onWeChatPaymentSuccess").getInt("errCode"));

        // This time WeChatApp.answer replies on its own, and the test expects a failure with a
        // non-zero errCode.
        host.call("Wechat", "pay", "{partnerId: '1900000109', prepayId: 'wx2', package: 'Sign=WXPay', nonceStr: 'n', timeStamp: '1', sign: 's'}");
        WeChatApp.answer(host.app);
        assertTrue(host.waitFor("onWeChatPaymentFailure").getInt("errCode") != 0);
    }

    @Test
    public void shareUrlSendsAWebPageWithASmallThumbnail() throws Exception {
        // Varied pixels keep the PNG from compressing to almost nothing, so the plugin must shrink
        // it to pass the 32 KiB check below.
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                image.setPixel(x, y, Color.rgb(x % 256, y % 256, (x + y) % 256));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free loopback port, and the handler serves the same PNG for any path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/share.png";
        try {
            // Without a scene the request must go to a chat session; 'Timeline' must give
            // WXSceneTimeline.
            for (String scene : new String[] {"", ", scene: 'Timeline'"}) {
                assertTrue(host.call("Wechat", "shareURL", "{url: 'https://example.org/p', title: 'Title', text: 'About', image: '"
                        + imageUrl + "'" + scene + "}").getBoolean("success"));
                SendMessageToWX.Req request = new SendMessageToWX.Req(onlyRequest());
                assertEquals("https://example.org/p", ((WXWebpageObject) request.message.mediaObject).webpageUrl);
                assertEquals("Title About", request.message.title + " " + request.message.description);
                assertEquals(scene.isEmpty() ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, request.scene);
                assertTrue(request.message.thumbData.length > 0 && request.message.thumbData.length <= 32 * 1024);
            }
        } finally {
            server.stop(0);
        }
        // Leaving out image gets this rejection, even though the message names description and
        // imageUrl rather than the option names text and image.
        assertEquals("Must provide url, title, description, and imageUrl", host.error("Wechat", "shareURL",
                "{url: 'https://example.org/p', title: 'Title', text: 'About'}"));
    }
}
