/*
 * Packs a list of files into one ZIP archive at a destination path given from JavaScript. Each
 * input path and the destination first pass through stripFileScheme and then sanitizePath, and the
 * destination is then made absolute. The private zipFiles overload streams every source into an
 * entry named by its base name. Any exception, including a missing source file, rejects the call
 * with that exception.
 */
package com.dalvanex.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@CapacitorPlugin(name = "Zip")
public class ZipPlugin extends Plugin {

    private static final String TAG = "ZipPlugin";

    @PluginMethod
    public void zipFiles(PluginCall call) {
        try {
            JSArray filePathsArray = call.getArray("filePaths");
            String destinationPath = call.getString("destinationPath");

            if (filePathsArray == null || destinationPath == null) {
                call.reject("Must provide an array of file paths and a destination path");
                return;
            }

            String[] filePaths = new String[filePathsArray.length()];
            for (int i = 0; i < filePathsArray.length(); i++) {
                filePaths[i] = sanitizePath(stripFileScheme(filePathsArray.getString(i)));
            }
            destinationPath = sanitizePath(stripFileScheme(destinationPath));

            // Convert destination path to absolute path if necessary
            File destinationFile = new File(destinationPath);
            // A relative destination is resolved against the process's current working directory.
            String absoluteDestinationPath = destinationFile.getAbsolutePath();

            zipFiles(filePaths, absoluteDestinationPath);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to create zip file", e);
        }
    }

    private String stripFileScheme(String path) {
        if (path != null && path.startsWith("file://")) {
            return path.substring(7);
        }
        return path;
    }

    private String sanitizePath(String path) {
        if (path != null && path.contains("file:")) {
            int index = path.indexOf("file:");
            if (index != -1) {
                return path.substring(0, index);
            }
        }
        return path;
    }

    /**
     * The destination is created or truncated before any source is read, so a failure on a later
     * file leaves a partly written archive, which try-with-resources still closes. Entries use
     * only the base name, so two sources with the same name make putNextEntry throw a
     * duplicate-entry ZipException.
     */
    private void zipFiles(String[] filePaths, String destinationPath) throws Exception {
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(destinationPath))) {
            for (String filePath : filePaths) {
                File fileToZip = new File(filePath);
                try (FileInputStream fis = new FileInputStream(fileToZip)) {
                    ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                    zipOut.putNextEntry(zipEntry);
                    byte[] bytes = new byte[4096];
                    int length;
                    // read returns -1 only at end of stream; a zero-length read still loops and
                    // writes nothing.
                    while ((length = fis.read(bytes)) >= 0) {
                        zipOut.write(bytes, 0, length);
                    }
                    zipOut.closeEntry();
                }
            }
        }
    }

}
