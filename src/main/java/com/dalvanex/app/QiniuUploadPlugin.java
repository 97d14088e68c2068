/*
 * Uploads a local file to Qiniu cloud storage with the Qiniu Android SDK and streams progress to
 * JavaScript as "uploadProgress" events. uploadToQiniu resets two shared flags, checks its inputs,
 * builds an UploadManager and starts the upload, which ends in a completion handler that resolves
 * or rejects the call. cancelUpload only sets a flag that the SDK polls through the cancellation
 * signal. The upload's own call is then settled by the completion handler. The fields are volatile
 * because they are written by plugin calls and read from SDK callbacks.
 */
package com.dalvanex.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

@CapacitorPlugin(name = "QiniuUpload")
public class QiniuUploadPlugin extends Plugin {

    /**
     * Set only on a successful completion; from then on it stops further progress events.
     */
    private volatile boolean isUploadComplete = false;
    private volatile boolean shouldCancelUpload = false;
    private volatile UploadManager currentUploadManager;

    @PluginMethod
    public void uploadToQiniu(PluginCall call) {
        // Both flags are reset at the start, so a cancel or success from an earlier upload does
        // not affect this one.
        isUploadComplete = false;
        shouldCancelUpload = false;
        String token = call.getString("token");
        String filePath = call.getString("filePath");
        String key = call.getString("key");

        if (token == null || filePath == null || key == null) {
            call.reject("Must provide token, filePath, and key!");
            return;
        }
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring(7);
        }

        File file = new File(filePath);
        if (!file.exists()) {
            call.reject("File does not exist: " + filePath);
            return;
        }

        // Chunks are 100 * 1024 * 1024 = 104857600 bytes and use resumable upload version 2. Up to
        // ten tasks run at once, no recorder is set, and HTTPS is used.
        Configuration config = new Configuration.Builder()
                .chunkSize(100 * 1024 * 1024)
                .resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2)
                .concurrentTaskCount(10)
                .recorder(null)
                .useHttps(true)
                .build();

        currentUploadManager = new UploadManager(config);

        UpProgressHandler progressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                if (!isUploadComplete) {
                    JSObject progressData = new JSObject();
                    progressData.put("progress", percent);
                    notifyListeners("uploadProgress", progressData);
                }
            }
        };

        UpCancellationSignal cancellationSignal = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Read by the SDK as it runs; it turns true once cancelUpload has been called.
                return shouldCancelUpload;
            }
        };

        UploadOptions uploadOptions = new UploadOptions(null, null, false, progressHandler, cancellationSignal);

        currentUploadManager.put(filePath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Runs on every outcome. A later upload starts a new manager anyway.
                currentUploadManager = null;
                if (info.isOK()) {
                    isUploadComplete = true;
                    JSObject res = new JSObject();
                    res.put("response", response != null ? response.toString() : "{}");
                    call.resolve(res);
                } else if (shouldCancelUpload) {
                    call.reject("Upload was cancelled!");
                } else {
                    JSObject errorDetails = new JSObject();
                    errorDetails.put("statusCode", info.statusCode);
                    errorDetails.put("error", info.error);
                    // Status code, error text, body and the SDK's failure tests are gathered into
                    // one JSON string, logged under "UploadError" and used as the reject message.
                    errorDetails.put("responseBody", info.response != null ? info.response.toString() : "null");
                    errorDetails.put("isNetworkBroken", info.isNetworkBroken());
                    errorDetails.put("isServerError", info.isServerError());
                    errorDetails.put("isCancelled", info.isCancelled());
                    Log.e("UploadError", "Error Details: " + errorDetails.toString());
                    call.reject("Upload failed! Error Details: " + errorDetails.toString());
                }
            }
        }, uploadOptions);
    }

    @PluginMethod
    public void cancelUpload(PluginCall call) {
        shouldCancelUpload = true;
        currentUploadManager = null;
        call.resolve();
    }
}
