/*
 * Robolectric tests for ThumbnailGenerate and NetworkManager. A small MP4 made with JCodec is
 * turned into a thumbnail whose size, crop and colours are checked. The network switches are
 * checked against the networks that AppHost's pump delivers and against the network the process
 * ends up bound to.
 */
package com.dalvanex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.awt.image.BufferedImage;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule
    public final AppHost host = new AppHost();

    /** A 2.4 s video whose frames are red on the left and blue on the right. */
    private File video() throws Exception {
        File video = new File(host.app.getFilesDir(), "clip.mp4");
        // Five frames per second; the 12 frames below make 2.4 s, which the plugin reports as
        // 00:02.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 5);
        BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                // The colour changes at x = 160, half of the 320 px width, so a crop of the left
                // half is entirely red.
                frame.setRGB(x, y, x < 160 ? 0xff0000 : 0x0000ff);
            }
        }
        for (int i = 0; i < 12; i++) {
            encoder.encodeImage(frame);
        }
        encoder.finish();
        return video;
    }

    @Test
    public void thumbnailIsTheLeftHalfUnlessPro() throws Exception {
        String videoUrl = "file://" + video();
        // fileName gets .jpg appended and is saved in the files directory, as the savedPath check
        // shows.
        JSONObject result = host.call("ThumbnailGenerate", "createThumbnail", "{videoUrl: '" + videoUrl + "', fileName: 'thumb'}").getJSONObject("data");
        assertEquals("success 00:02", result.getString("status") + " " + result.getString("videoDuration"));
        Bitmap thumbnail = BitmapFactory.decodeFile(result.getString("savedPath"));
        assertEquals(new File(host.app.getFilesDir(), "thumb.jpg").getPath(), result.getString("savedPath"));
        // Without PRO the thumbnail is 150×300. Point (140,150) lies near its right edge yet is
        // still red, so the crop is the frame's left half.
        assertEquals("150x300", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        AppHost.assertColor(Color.RED, thumbnail, 140, 150);

        result = host.call("ThumbnailGenerate", "createThumbnail", "{videoUrl: '" + videoUrl + "', fileName: 'PRO_thumb'}").getJSONObject("data");
        thumbnail = BitmapFactory.decodeFile(result.getString("savedPath"));
        // A PRO name keeps the whole frame at 300×300, red at x 75 and blue at x 225.
        assertEquals("300x300", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        AppHost.assertColor(Color.RED, thumbnail, 75, 150);
        AppHost.assertColor(Color.BLUE, thumbnail, 225, 150);

        // A name that reaches outside the files directory through '..' is rejected.
        assertEquals("Invalid file name.", host.error("ThumbnailGenerate", "createThumbnail",
                "{videoUrl: '" + videoUrl + "', fileName: '../thumb'}"));
    }

    @Test
    public void switchesBindTheProcessToTheDeliveredNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        JSONObject wifi = host.call("NetworkManager", "switchToWifi", "{}").getJSONObject("data");
        assertEquals("true Switched to Wi-Fi", wifi.getBoolean("success") + " " + wifi.getString("message"));
        assertEquals(AppHost.WIFI, connectivity.getBoundNetworkForProcess());
        JSONObject mobile = host.call("NetworkManager", "switchToMobileData", "{}").getJSONObject("data");
        assertEquals("true Switched to mobile data", mobile.getBoolean("success") + " " + mobile.getString("message"));
        assertEquals(AppHost.MOBILE, connectivity.getBoundNetworkForProcess());
        // Wi-Fi dropping and coming back leaves the process on mobile data: the Wi-Fi request was released.
        shadowOf(connectivity).setNetworkCapabilities(AppHost.WIFI, ShadowNetworkCapabilities.newInstance());
        shadowOf(connectivity).setNetworkCapabilities(AppHost.WIFI, AppHost.capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        // A single pump runs whatever the two capability changes triggered before the binding is
        // checked again.
        host.pump();
        assertEquals(AppHost.MOBILE, connectivity.getBoundNetworkForProcess());
    }
}
