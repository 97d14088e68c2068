/*
 * Exposes WeChat login, payment and link sharing to JavaScript through the WeChat open SDK. load()
 * creates and registers the API object and publishes the Capacitor Bridge in a static holder, and
 * it must run before any plugin method because every method uses that API object. loginCode and
 * pay only hand a request to WeChat and resolve at once; their real outcome arrives later in the
 * wxapi entry activities, which read the same Bridge to raise window events. shareURL builds a
 * webpage message, then downloadImage fetches and shrinks the preview image on a worker thread and
 * settles the call there.
 */
package com.dalvanex.app;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;

@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin {
    /**
     * The entry activities pass this same literal to createWXAPI instead of reading the constant,
     * so any change here has to be repeated there.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;

    @Override
    public void load() {
        super.load();
        api = WXAPIFactory.createWXAPI(getContext(), APP_ID);
        api.registerApp(APP_ID);
        // The entry activities read this holder in their onCreate, so result events only reach
        // JavaScript after this plugin has loaded in the same process.
        BridgeHolder.setInstance(getBridge());
    }

    @PluginMethod
    public void loginCode(PluginCall call) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_oauth_authorization_state";
        // The return value of sendReq is ignored, and resolving only means the request was handed
        // over. The login code arrives later as an onWeChatCodeReceived or onWeChatCodeError
        // event, with this state string echoed back in the payload.
        api.sendReq(req);
        call.resolve();
    }

    @PluginMethod
    public void pay(PluginCall call) {
        PayReq request = new PayReq();
        // Each field is copied as given, with no null checks, so a missing key leaves that field
        // null; success or failure comes later through WXPayEntryActivity events.
        request.appId = APP_ID;
        request.partnerId = call.getString("partnerId");
        request.prepayId = call.getString("prepayId");
        request.packageValue = call.getString("package");
        request.nonceStr = call.getString("nonceStr");
        request.timeStamp = call.getString("timeStamp");
        request.sign = call.getString("sign");

        // Send the request to WeChat
        api.sendReq(request);
        call.resolve();
    }

    @PluginMethod
    public void shareURL(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title");
        String text = call.getString("text");
        String imageUrl = call.getString("image");
        // Only the exact, case-sensitive value "Timeline" shares to Moments, and any other value
        // or a missing key goes to chat.
        String scene = call.getString("scene", "Session");

        // The message names "description" and "imageUrl", while the values are read from the keys
        // "text" and "image".
        if (url == null || title == null || text == null || imageUrl == null) {
            call.reject("Must provide url, title, description, and imageUrl");
            return;
        }

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request id, so two shares in the same
        // millisecond get the same transaction value.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        // Determine where to share the content
        if ("Timeline".equals(scene)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;  // Share to Moments
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;   // Default to chat
        }

        // The call is not settled here; downloadImage resolves or rejects it from its own thread.
        downloadImage(imageUrl, req, call);
    }

    private void downloadImage(String imageUrl, SendMessageToWX.Req req, PluginCall call) {
        // Glide's get() blocks until the download finishes, so the work runs on a new thread, and
        // the PluginCall is resolved or rejected from that thread.
        new Thread(() -> {
            try {
                Bitmap bmp = Glide.with(getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .submit()
                        .get();  // Blocks until the image is downloaded
                bmp = resizeImage(bmp, 32);  // Needed to reduce thumbnail data size
                if (bmp == null) {
                    call.reject("Unable to resize image");
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);  // Converted to JPEG with 100% quality
                // resizeImage already measured this same quality-100 encoding against the same 32
                // KB limit, so the check below applies to the bytes actually attached to the
                // message.
                req.message.thumbData = baos.toByteArray();
                baos.close();  // Close the stream
                if (req.message.thumbData.length > 32 * 1024) {  // Thumbnail data should be at most 32KB
                    call.reject("Image size is too large");
                    return;
                }
                // sendReq returns false when the request cannot be passed to WeChat; only that
                // case rejects, and a true result resolves without waiting for WeChat's reply.
                if (!api.sendReq(req)) {
                    call.reject("Failed to send request to WeChat.");
                } else {
                    call.resolve();
                }
            } catch (InterruptedException | ExecutionException e) {
                call.reject("Unable to download image", e);
            } catch (Exception e) {
                call.reject("Failed to process image", e);
            }
        }).start();  // Start the thread
    }

    /**
     * Encoded size roughly follows pixel area, so the width is scaled by the square root of limit
     * over size, the height follows the original aspect ratio, and the result is measured again
     * recursively until it fits. Example: an 800x600 image encoding to 128 KB against a 32 KB
     * limit gets a factor of sqrt(0.25) = 0.5 and becomes 400x300. Integer truncation can shrink
     * each step slightly more than the ratio asks.
     */
    private Bitmap resizeImage(Bitmap bitmap, int maxSizeKb) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  // First compress to JPEG with 100% quality
        int maxSize = maxSizeKb * 1024;  // Convert maxSizeKb to bytes
        if (baos.size() <= maxSize) {
            return bitmap;  // Return the original if it's already under the size limit
        }
        double ratio = (double) bitmap.getHeight() / bitmap.getWidth();  // Calculate the aspect ratio
        int newWidth = (int) (bitmap.getWidth() * Math.sqrt((double) maxSize / baos.size()));  // Adjust width based on max size allowed
        int newHeight = (int) (newWidth * ratio);  // Calculate new height based on aspect ratio
        return resizeImage(Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false), maxSizeKb);  // Resize the bitmap until it fits
    }

    /**
     * A static slot shared between this plugin and the entry activities. It stays null until
     * load() runs, and each later load replaces it.
     */
    public static class BridgeHolder {
        private static Bridge instance;
        public static Bridge getInstance() {
            return instance;
        }
        public static void setInstance(Bridge bridge) {
            instance = bridge;
        }
    }
}
