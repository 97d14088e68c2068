/* Stand-in for the Qiniu Android SDK 8.x, which no registry here serves (see UploadManager). */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
