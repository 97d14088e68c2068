/*
 * Merges two stored images into one JPEG plus a smaller preview JPEG, all resolved under the app's
 * private files directory, and returns both absolute paths to the web layer.
 * mergeImages(PluginCall) checks its arguments, resolves and decodes both inputs, and takes the
 * left half of the first and the right half of the second. Unless the preview name contains "PRO"
 * it flips both halves upside down. It places the halves side by side, writes the full image, then
 * crops, scales and writes the preview. It deletes both source files only after both writes
 * succeed.
 */
package com.dalvanex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "ImageMerge")
public class ImageMergePlugin extends Plugin {
    @PluginMethod
    public void mergeImages(PluginCall call) {
        String imageOne = call.getString("image_one");
        String imageTwo = call.getString("image_two");
        String imageName = call.getString("image_name");
        String imageNamePreview = call.getString("image_name_preview");

        // All four keys are required; checking here keeps later path building and the "PRO" tests
        // free of null strings.
        if (imageOne == null || imageTwo == null || imageName == null || imageNamePreview == null) {
            call.reject("Must provide image_one, image_two, image_name, and image_name_preview!");
            return;
        }

        try {
            File rootDir = getContext().getFilesDir();
            File imageOneFile = resolveInRoot(rootDir, imageOne);
            File imageTwoFile = resolveInRoot(rootDir, imageTwo);
            File outputFile = resolveInRoot(rootDir, imageName);
            // The preview name comes from the output name, so "photo.jpg" with preview "_xs"
            // becomes "photo_xs.jpg" in the same root.
            File xsOutputFile = resolveInRoot(rootDir, createXSImageName(imageName, imageNamePreview));

            // A null here means resolveInRoot found that the name, once made canonical, points
            // outside the files directory.
            if (imageOneFile == null || imageTwoFile == null || outputFile == null || xsOutputFile == null) {
                call.reject("Invalid file path");
                return;
            }

            if (!imageOneFile.exists() || !imageTwoFile.exists()) {
                call.reject("One or both image files do not exist");
                return;
            }

            Bitmap bitmapOne = BitmapFactory.decodeFile(imageOneFile.getPath());
            Bitmap bitmapTwo = BitmapFactory.decodeFile(imageTwoFile.getPath());

            // BitmapFactory.decodeFile returns null for data it cannot decode, so an existing but
            // unreadable file is rejected here.
            if (bitmapOne == null || bitmapTwo == null) {
                call.reject("Failed to decode one or both images");
                return;
            }

            Bitmap leftHalf = cropLeftHalf(bitmapOne);
            Bitmap rightHalf = cropRightHalf(bitmapTwo);

            // The same "PRO" marker later decides which half of the merged image becomes the
            // preview, so the two tests must stay in step.
            if (!imageNamePreview.contains("PRO")) {
                leftHalf = flipVertically(leftHalf);
                rightHalf = flipVertically(rightHalf);
            }

            Bitmap mergedBitmap = mergeImages(leftHalf, rightHalf);

            if (mergedBitmap != null) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                    fos.flush();
                }

                // With "PRO" the preview shows the right half, which comes from image two;
                // otherwise it shows the left half, which comes from image one.
                Bitmap previewCrop = imageNamePreview.contains("PRO") ? cropRightHalf(mergedBitmap) : cropLeftHalf(mergedBitmap);
                Bitmap resizedPreview = resizeImage(previewCrop, 600);
                try (FileOutputStream fosPreview = new FileOutputStream(xsOutputFile)) {
                    resizedPreview.compress(Bitmap.CompressFormat.JPEG, 99, fosPreview);
                    fosPreview.flush();
                }

                // The sources are removed only after both outputs are written. An exception thrown
                // earlier goes to the catch below and leaves them in place.
                imageOneFile.delete();
                imageTwoFile.delete();

                JSObject result = new JSObject();
                result.put("path", outputFile.getAbsolutePath());
                result.put("path_preview", xsOutputFile.getAbsolutePath());
                call.resolve(result);
            } else {
                call.reject("Failed to create merged image");
            }
        } catch (Exception e) {
            call.reject("Failed to process images", e);
        }
    }

    /**
     * The canvas is as wide as both inputs together and as tall as the taller one. For example,
     * 50x80 and 50x100 give 100x100, and unpainted pixels stay as createBitmap initialised them.
     * The pixel config is taken from the first bitmap.
     */
    private Bitmap mergeImages(Bitmap bitmapOne, Bitmap bitmapTwo) {
        Bitmap mergedBitmap = Bitmap.createBitmap(
                bitmapOne.getWidth() + bitmapTwo.getWidth(),
                Math.max(bitmapOne.getHeight(), bitmapTwo.getHeight()),
                bitmapOne.getConfig()
        );
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(bitmapOne, 0, 0, null);
        canvas.drawBitmap(bitmapTwo, bitmapOne.getWidth(), 0, null);
        return mergedBitmap;
    }
    /**
     * Canonical paths resolve ".." and links. Adding the separator also rejects a sibling folder
     * whose name merely starts with the root's name, and the root directory itself. IOException
     * from canonicalisation reaches the caller's catch.
     */
    private File resolveInRoot(File rootDir, String name) throws IOException {
        File file = new File(rootDir, name);
        String basePath = rootDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            return null;
        }
        return file;
    }

    private Bitmap cropLeftHalf(Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
    }

    private Bitmap cropRightHalf(Bitmap bitmap) {
        // Integer division drops one column for odd widths: a 101-pixel image gives x = 50 and
        // width 50, so its last column is lost.
        return Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
    }

    /**
     * Only the width is fixed; the height follows the aspect ratio. For example, 1000x500 gives
     * ratio 2.0 and a 600x300 result. Narrower images are enlarged to 600 wide.
     */
    private Bitmap resizeImage(Bitmap bitmap, int maxWidth) {
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        int newHeight = Math.round(maxWidth / aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, false);
    }

    private String createXSImageName(String originalName, String previewName) {
        // lastIndexOf keeps earlier dots in the base, so "a.b.png" with "_xs" gives "a.b_xs.png".
        // A name with no dot gets ".jpg" appended.
        int dotIndex = originalName.lastIndexOf(".");
        if (dotIndex == -1) {
            return originalName + previewName + ".jpg";
        }
        return originalName.substring(0, dotIndex) + previewName + "." + originalName.substring(dotIndex + 1);
    }

    private Bitmap flipVertically(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A -1 y scale mirrors top to bottom. createBitmap with the matrix returns a new bitmap of
        // the same size, with filtering on.
        matrix.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


}
