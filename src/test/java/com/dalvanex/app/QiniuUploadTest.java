/*
 * Robolectric tests for QiniuUpload against the local server that AppHost starts. Before each test
 * a 5 MiB random file is written. The tests then check that the server holds exactly those bytes
 * and that the progress events reach 1.0. They also check the rejection messages for an expired
 * token and a missing file, and that a cancel stops an upload while its first request is held at
 * the server.
 */
package com.dalvanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.util.Etag;
import com.qiniu.util.UrlSafeBase64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class QiniuUploadTest {
    @Rule
    public final AppHost host = new AppHost();
    private File file;
    private byte[] bytes;

    @Before
    public void start() throws Exception {
        bytes = new byte[5 * 1024 * 1024];
        // A fixed seed, so every run uploads the same content.
        new Random(1).nextBytes(bytes);
        file = new File(host.app.getFilesDir(), "video.mp4");
        Files.write(file.toPath(), bytes);
    }

    /**
     * The server reads only the part after the second colon, a policy with scope "media" and a
     * deadline in Unix seconds.
     */
    private static String token(long deadline) {
        return "AK:sign:" + UrlSafeBase64.encodeToString("{\"scope\":\"media\",\"deadline\":" + deadline + "}");
    }

    private String upload(String path, long deadline) throws Exception {
        // Posted without waiting, so tests can first register listeners, cancel, or await it
        // themselves.
        return host.post("QiniuUpload", "uploadToQiniu", "{token: '" + token(deadline) + "', filePath: '" + path + "', key: 'clips/v.mp4'}");
    }

    @Test
    public void uploadResolvesWithProgressAndServerHoldsTheBytes() throws Exception {
        String listener = host.post("QiniuUpload", "addListener", "{eventName: 'uploadProgress'}");
        // The deadline is an hour ahead. The resolved data carries the server's reply as a JSON
        // string, which is parsed a second time here.
        JSONObject response = new JSONObject(host.await(upload("file://" + file, System.currentTimeMillis() / 1000 + 3600))
                .getJSONObject("data").getString("response"));
        assertEquals("clips/v.mp4", response.getString("key"));
        // Etag.data computes Qiniu's content hash locally, so equality shows the server got the
        // exact bytes.
        assertEquals(Etag.data(bytes), response.getString("hash"));
        assertArrayEquals(bytes, host.upServer.objects.get("media/clips/v.mp4"));
        double progress = 0;
        // Keeps the progress of the last listener event, so 1.0 means the final event covered the
        // whole file.
        for (String script : host.scripts) {
            if (script.contains("\"callbackId\":\"" + listener + "\"")) {
                progress = AppHost.json(script).getJSONObject("data").getDouble("progress");
            }
        }
        assertEquals(1.0, progress, 0);
    }

    @Test
    public void expiredTokenAndMissingFileAreRejected() throws Exception {
        Files.write(file.toPath(), new byte[10]);
        // A deadline of 1000 s after the epoch has long passed, so the server answers 401 "expired
        // token", and the rejection embeds that reply.
        String message = host.await(upload(file.getPath(), 1000)).getJSONObject("error").getString("message");
        assertTrue(message, message.startsWith("Upload failed! Error Details: ") && message.contains("\"statusCode\":401")
                && message.contains("\"error\":\"expired token\""));
        // The file-missing message appears even with an expired deadline of 0, so the file is
        // checked before the token is used.
        assertEquals("File does not exist: /no/such.mp4",
                host.await(upload("/no/such.mp4", 0)).getJSONObject("error").getString("message"));
    }

    @Test
    public void cancelUploadEndsTheUploadUnderWay() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Holds the server thread of the first request until the cancel has been sent. Later
        // requests pass straight through, because both latches are then at zero.
        host.upServer.onRequest = () -> {
            arrived.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
        String upload = upload(file.getPath(), System.currentTimeMillis() / 1000 + 3600);
        // The upload's first request (before any of the file is read) waits at the server until the cancel is done.
        arrived.await();
        assertTrue(host.call("QiniuUpload", "cancelUpload", "{}").getBoolean("success"));
        cancelled.countDown();
        assertEquals("Upload was cancelled!", host.await(upload).getJSONObject("error").getString("message"));
        assertTrue(host.upServer.objects.isEmpty());
    }
}
