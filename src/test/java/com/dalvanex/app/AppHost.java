/*
 * Drives MainActivity's Capacitor bridge from JVM tests. before() builds the activity under
 * Robolectric, installs WeChatApp and, unless an upload host is already given, starts a local
 * QiniuUpServer. post() injects a message through the WebView's androidBridge interface, and
 * pump() runs the main looper in 10 ms steps, appending each script the bridge evaluates to
 * scripts. await() and waitFor() search that list. before() has to run first, since every other
 * method relies on the app and webView it sets.
 */
package com.dalvanex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import stubs.QiniuUpServer;
import stubs.WeChatApp;

/**
 * Starts the app under Robolectric and plays the JavaScript side of its Capacitor bridge:
 * {@code mvn -q test -Dtest=AppHost -Dcalls=FILE [-Dfiles=DIR]} posts each line of FILE
 * ({"pluginId":…,"methodName":…,"options":{…}}) as the web side does and prints every script that
 * the bridge sends back. The tests drive the bridge through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends ExternalResource {
    /**
     * Fixed handles with netIds 101 and 102, which deliverNetworks offers as Wi-Fi and cellular;
     * tests compare the process's bound network against them.
     */
    public static final Network WIFI = ShadowNetwork.newInstance(101);
    public static final Network MOBILE = ShadowNetwork.newInstance(102);

    public Application app;
    public QiniuUpServer upServer;
    /**
     * Each newly evaluated script, in order. waitFor scans it, and tests also read it directly,
     * for example for listener events.
     */
    public final List<String> scripts = new ArrayList<>();
    private WebView webView;
    /**
     * pump compares this by reference, not with equals, to notice that another evaluation has
     * happened.
     */
    private String lastScript;
    /**
     * Each post takes the next value, so within one test the ids run "1", "2" and so on.
     */
    private int lastId;
    /**
     * The network callbacks the app had registered when last checked; a different set means a new
     * request that still needs networks.
     */
    private Set<ConnectivityManager.NetworkCallback> requestedNetworks = new HashSet<>();
    /**
     * Only run() sets this, so tests stay quiet while the command-line host prints every script.
     */
    private boolean print;

    /** Starts the stand-ins and MainActivity with its bridge. */
    @Override
    public void before() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Gives the shadow WebView a package and version before the activity and its bridge are
        // built below.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // An upload host set on the command line is kept as is. Only otherwise does a local server
        // start, and only in that case does after() stop it and clear the property.
        if (System.getProperty("qiniu.upHost") == null) {
            upServer = new QiniuUpServer();
            System.setProperty("qiniu.upHost", upServer.url());
        }
        app = RuntimeEnvironment.getApplication();
        WeChatApp.install(app);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist once get() returns.
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        pump();
    }

    /** Stops the upload server stand-in that before() began. */
    @Override
    public void after() {
        if (upServer != null) {
            upServer.stop();
            System.clearProperty("qiniu.upHost");
        }
    }

    /** Posts a call as the web side does; returns its callback id. */
    public String post(String pluginId, String methodName, String options) throws Exception {
        // Pre-increment makes the first id "1"; await later uses this id to find the matching
        // answer among scripts.
        String callbackId = String.valueOf(++lastId);
        // Android's org.json accepts unquoted names and single quotes, so tests can pass options
        // such as {filePaths: ['a']}.
        JSObject message = new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSObject(options)).put("type", "message");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Posts a call and waits for the bridge's answer: {success, data} or {success: false, error}. */
    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return await(post(pluginId, methodName, options));
    }

    /** Posts a call and returns the message it is rejected with. */
    public String error(String pluginId, String methodName, String options) throws Exception {
        // Use this only for calls that are rejected: a resolved answer has no "error" object, and
        // getJSONObject then throws JSONException.
        return call(pluginId, methodName, options).getJSONObject("error").getString("message");
    }

    public JSONObject await(String callbackId) throws Exception {
        // The closing quote belongs to the search text, so id "1" does not match the answer for
        // "10".
        return waitFor("\"callbackId\":\"" + callbackId + "\"");
    }

    /** Runs the app until a script holding text comes back; returns that script's JSON argument. */
    public JSONObject waitFor(String text) throws Exception {
        // This wall-clock limit of 60 s is checked only after a full scan, so a slow pump can
        // overrun it by one step.
        long end = System.currentTimeMillis() + 60_000;
        // seen survives across pumps, so each pass examines only the newly added scripts. Because
        // it starts at 0, a match from an earlier call also counts, and an event that occurs
        // several times returns its first occurrence.
        for (int seen = 0; ; pump()) {
            for (; seen < scripts.size(); seen++) {
                String script = scripts.get(seen);
                if (script.contains(text)) {
                    return json(script);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No script with " + text + " among " + scripts);
            }
        }
    }

    /** The JSON argument of a script that the bridge sent back. */
    public static JSONObject json(String script) throws Exception {
        // Takes the text from the first '{' to the last '}'; for example f({"a":1}) gives {"a":1}.
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    /** Lets 10 ms pass: runs each task due on the main looper, keeping each script the bridge evaluates. */
    public void pump() throws InterruptedException {
        // The real sleep gives background threads time to post work to the main looper. The clock
        // advance makes delayed looper tasks due.
        Thread.sleep(10);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Done before the looper runs, so this pump also runs any main-looper work the delivery
        // posts.
        deliverNetworks();
        // Runs one task at a time because the shadow keeps only the last evaluated script; two
        // evaluations inside one task would record just the second.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script != null) {
                lastScript = script;
                scripts.add(script);
                if (print) {
                    System.out.println(script);
                }
            }
        }
    }

    /** The phone's part: when the app requests a network, its Wi-Fi and mobile networks are there to match it. */
    private void deliverNetworks() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Copied into a set for comparison with the previous pump. An equal set means nothing new
        // was requested, and nothing is set again.
        Set<ConnectivityManager.NetworkCallback> requested = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        if (!requested.equals(requestedNetworks)) {
            requestedNetworks = requested;
            // Both networks get their capabilities whenever the requests change, so each new
            // request can match the network with its transport.
            shadowOf(connectivity).setNetworkCapabilities(WIFI, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
            shadowOf(connectivity).setNetworkCapabilities(MOBILE, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
    }

    /**
     * Holds the given transport plus every capability that a default NetworkRequest.Builder
     * includes.
     */
    static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        for (int capability : new NetworkRequest.Builder().build().getCapabilities()) {
            shadowOf(capabilities).addCapability(capability);
        }
        return capabilities;
    }

    /**
     * Checks the low three bytes (blue, green, red) one by one, each within 59, so lossy JPEG
     * colours still pass; alpha is ignored. For example, expected 0xFF0000 against 0xF20A05
     * differs by 13, 10 and 5 and passes.
     */
    public static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 60);
        }
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        assertNotNull("Give the calls file: -Dcalls=FILE", calls);
        before();
        print = true;
        // With -Dfiles, that folder is copied into the app's files directory before the calls and
        // copied back afterwards.
        Path files = System.getProperty("files") == null ? null : Path.of(System.getProperty("files")).toAbsolutePath();
        copy(files, app.getFilesDir().toPath());
        try {
            for (String line : Files.readAllLines(Path.of(calls))) {
                if (line.isBlank()) {
                    continue;
                }
                JSONObject call = new JSONObject(line);
                String methodName = call.getString("methodName");
                String callbackId = post(call.getString("pluginId"), methodName, call.has("options") ? call.getJSONObject("options").toString() : "{}");
                // Capacitor keeps an addListener call open and answers it once per event, so there
                // may be no answer to wait for.
                if (!methodName.equals("addListener")) {
                    await(callbackId);
                }
                // Lets WeChatApp answer whatever the call left for it, then pumps 50 times (about
                // 0.5 s) for events that follow.
                WeChatApp.answer(app);
                for (int i = 0; i < 50; i++) {
                    pump();
                }
            }
        } finally {
            // Runs even when a call throws, so the files still come back and the server stops.
            copy(app.getFilesDir().toPath(), files);
            after();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (from == null || to == null) {
            return;
        }
        // Files.walk yields each directory before its contents, so createDirectories makes parents
        // before any file inside them is copied.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving by string avoids mixing Path objects from different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
