/*
 * Turns a video at a given URL into a JPEG thumbnail in the app's files directory and reports the
 * video's length back to the JavaScript caller. A MediaMetadataRetriever opened on the URL
 * supplies both a frame near the one-second mark and the duration metadata. The frame is forced to
 * 300x300 and then cut to its left half unless the file name contains "PRO_". The call resolves
 * with the formatted duration and the saved path, and the retriever is released on every path
 * through the try block.
 */
package com.dalvanex.app;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

@CapacitorPlugin(name = "ThumbnailGenerate")

public class ThumbnailGenerate extends Plugin {

    @PluginMethod
    public void createThumbnail(PluginCall call) throws IOException {
        // Each key comes back null when absent, and a null for either one skips all video work and
        // goes straight to the rejection at the end.
        String videoUrl = call.getString("videoUrl");
        String fileName = call.getString("fileName");

        if (videoUrl != null && fileName != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                // The two-argument form treats the string as a URI that may be a network URL, with
                // the map as request headers; the empty map sends no extra headers.
                retriever.setDataSource(videoUrl, new HashMap<>());

                // Retrieve thumbnail from the video frame at 1 second
                Bitmap originalFrame = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                // The time is in microseconds, and OPTION_CLOSEST_SYNC picks the key frame nearest
                // to it, so the frame can sit somewhat before or after one second; a null means
                // nothing could be decoded.
                if (originalFrame == null) {
                    call.reject("Failed to retrieve frame from video.");
                    return;
                }

                // Scale the bitmap to 300x300 to reduce memory usage
                Bitmap scaledFrame = Bitmap.createScaledBitmap(originalFrame, 300, 300, true);

                // Check if the file name contains "PRO_"
                Bitmap thumbnail;
                // The scaled frame is always 300x300 whatever the source aspect ratio, so a name
                // without "PRO_" gives a 150x300 image taken from x=0, and the match is
                // case-sensitive.
                if (!fileName.contains("PRO_")) {
                    // Crop the thumbnail to get the left half only
                    int width = scaledFrame.getWidth();
                    int height = scaledFrame.getHeight();
                    thumbnail = Bitmap.createBitmap(scaledFrame, 0, 0, width / 2, height);
                } else {
                    // Use the scaled frame without cropping
                    thumbnail = scaledFrame;
                }

                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata is a string of milliseconds, and a missing value yields "00:00".
                // Example: "125400" becomes 125 seconds, then 2 minutes and 5 seconds, then
                // "02:05", with the leftover milliseconds dropped.
                int duration = durationStr != null ? Integer.parseInt(durationStr) : 0;
                duration = duration / 1000; // Convert from milliseconds to seconds
                int minutes = duration / 60;
                int seconds = duration % 60;
                // Minutes are not folded into hours, so a 75-minute video shows "75:00".
                String formattedDuration = String.format("%02d:%02d", minutes, seconds);

                // Save the thumbnail
                File directory = getContext().getFilesDir();
                // ".jpg" is appended whatever the name already ends with, so "clip.jpg" is saved
                // as "clip.jpg.jpg".
                File thumbnailFile = new File(directory, fileName + ".jpg");
                // This check runs before anything is created on disk, so a name such as "../x"
                // that resolves outside the files directory is rejected without writing.
                if (!isInsideDirectory(directory, thumbnailFile)) {
                    call.reject("Invalid file name.");
                    return;
                }
                FileOutputStream fos = new FileOutputStream(thumbnailFile);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos); // Compress with 100% quality
                fos.close();

                JSObject result = new JSObject();
                result.put("status", "success");
                result.put("videoDuration", formattedDuration);
                result.put("savedPath", thumbnailFile.getAbsolutePath());
                call.resolve(result);
            } catch (IOException e) {
                call.reject("Failed to write thumbnail: " + e.getMessage());
            } catch (Exception e) {
                call.reject("Error retrieving video frame: " + e.getMessage());
            } finally {
                retriever.release();
            }
        } else {
            call.reject("Invalid parameters. 'videoUrl' (String) and 'fileName' (String) are required.");
        }
    }

    /**
     * Both paths are reduced to canonical form, which removes "." and ".." and follows symlinks,
     * before the prefix test. The trailing separator stops a sibling such as "/data/files2/a" from
     * matching the base "/data/files". The method throws IOException if either path cannot be
     * canonicalised.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}
