/*
 * Stand-in for the Qiniu Android SDK 8.x, which no registry here serves: the Builder's settings map
 * onto the served qiniu-java-sdk's Configuration. The upload host comes from the system property
 * qiniu.upHost (a URL such as http://127.0.0.1:9000); without it the token's region is asked for.
 */
package com.qiniu.android.storage;

import com.qiniu.storage.Recorder;
import com.qiniu.storage.Region;

public final class Configuration {
    public static final int RESUME_UPLOAD_VERSION_V1 = 0;
    public static final int RESUME_UPLOAD_VERSION_V2 = 1;

    final com.qiniu.storage.Configuration config;
    final Recorder recorder;

    private Configuration(Builder builder) {
        String upHost = System.getProperty("qiniu.upHost");
        config = upHost == null ? com.qiniu.storage.Configuration.create()
                : com.qiniu.storage.Configuration.create(new Region.Builder().srcUpHost(upHost).accUpHost(upHost).build());
        config.resumableUploadAPIVersion = builder.resumeUploadVersion == RESUME_UPLOAD_VERSION_V2
                ? com.qiniu.storage.Configuration.ResumableUploadAPIVersion.V2
                : com.qiniu.storage.Configuration.ResumableUploadAPIVersion.V1;
        // Only the V2 block size receives chunkSize; nothing here passes it on when V1 is chosen.
        config.resumableUploadAPIV2BlockSize = builder.chunkSize;
        config.resumableUploadMaxConcurrentTaskCount = builder.concurrentTaskCount;
        config.useHttpsDomains = builder.useHttps;
        recorder = builder.recorder;
    }

    public static class Builder {
        private int chunkSize = 4 * 1024 * 1024;
        private int resumeUploadVersion = RESUME_UPLOAD_VERSION_V1;
        private int concurrentTaskCount = 1;
        private Recorder recorder;
        private boolean useHttps = true;

        public Builder chunkSize(int size) {
            chunkSize = size;
            return this;
        }

        public Builder resumeUploadVersion(int version) {
            resumeUploadVersion = version;
            return this;
        }

        public Builder concurrentTaskCount(int count) {
            concurrentTaskCount = count;
            return this;
        }

        public Builder recorder(Recorder recorder) {
            this.recorder = recorder;
            return this;
        }

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
