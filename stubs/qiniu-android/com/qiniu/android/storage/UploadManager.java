/*
 * Stand-in for the Qiniu Android SDK 8.x, which no registry here serves: only the members that
 * QiniuUploadPlugin calls. put runs in the background and hands the upload on to the served
 * qiniu-java-sdk; progress and cancellation pass through the bytes it reads from the file.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.util.StringMap;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class UploadManager {
    private final Configuration config;

    public UploadManager(Configuration config) {
        this.config = config;
    }

    /**
     * Null options throw inside the worker thread here, unlike the Android SDK, which falls back
     * to default options.
     */
    public void put(String filePath, String key, String token, UpCompletionHandler completionHandler, UploadOptions options) {
        new Thread(() -> {
            File file = new File(filePath);
            ResponseInfo info;
            try (InputStream in = new ProgressInputStream(file, key, options)) {
                Response response = new com.qiniu.storage.UploadManager(config.config, config.recorder).put(in, file.length(), key, token,
                        options.params == null ? null : new StringMap(new HashMap<>(options.params)), options.mimeType, options.checkCrc);
                info = responseInfo(response);
            } catch (QiniuException e) {
                boolean cancelled = options.cancellationSignal != null && options.cancellationSignal.isCancelled();
                info = cancelled ? new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user", null)
                        : e.response != null ? responseInfo(e.response)
                        : new ResponseInfo(ResponseInfo.NetworkError, e.getMessage(), null);
            } catch (IOException e) {
                info = new ResponseInfo(ResponseInfo.NetworkError, e.getMessage(), null);
            }
            // The handler runs on this worker thread, whereas the Android SDK delivers completion
            // on the main thread.
            completionHandler.complete(key, info, info.response);
        }).start();
    }

    private static ResponseInfo responseInfo(Response response) {
        JSONObject body;
        try {
            body = new JSONObject(response.bodyString());
        } catch (Exception e) {
            body = null;
        }
        return new ResponseInfo(response.statusCode, response.error, body);
    }

    private static final class ProgressInputStream extends FilterInputStream {
        private final double size;
        private final String key;
        private final UploadOptions options;
        private long read;

        ProgressInputStream(File file, String key, UploadOptions options) throws IOException {
            super(new FileInputStream(file));
            this.size = file.length();
            this.key = key;
            this.options = options;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                throw new IOException("cancelled by user");
            }
            int count = super.read(buffer, offset, length);
            if (count > 0 && options.progressHandler != null) {
                read += count;
                // Progress counts bytes read from the file, so it can run ahead of what the server
                // has received.
                options.progressHandler.progress(key, read / size);
            }
            return count;
        }
    }
}
