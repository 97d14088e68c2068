package com.dalvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public final AppHost host = new AppHost();
    private File dir;

    /**
     * JUnit runs the rule's before() ahead of this method, and before() is what sets host.app.
     */
    @Before
    public void start() throws Exception {
        dir = host.app.getFilesDir();
    }

    @Test
    public void startsWithAllSevenPlugins() throws Exception {
        // Pairs of plugin id and method. Only the plugin lookup is under test, so empty options
        // are used and a rejection still counts as found.
        String[][] calls = {{"ImageMerge", "mergeImages"}, {"NetworkManager", "switchToWifi"}, {"QiniuUpload", "uploadToQiniu"},
                {"ThumbnailGenerate", "createThumbnail"}, {"Wechat", "shareURL"}, {"Zip", "zipFiles"}, {"AndroidInsets", "topAndBottom"}};
        for (String[] call : calls) {
            JSONObject answer = host.call(call[0], call[1], "{}");
            assertFalse(answer.toString(), answer.toString().contains("unable to find plugin"));
        }
    }

    @Test
    public void zipsPlainAndFileUrlPaths() throws Exception {
        File one = new File(dir, "one.txt");
        File two = new File(dir, "two.txt");
        Files.writeString(one.toPath(), "alpha");
        Files.writeString(two.toPath(), "beta");
        File zip = new File(dir, "out.zip");
        host.call("Zip", "zipFiles", "{filePaths: ['" + one + "', 'file://" + two + "'], destinationPath: 'file://" + zip + "'}");
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        assertEquals(Map.of("one.txt", "alpha", "two.txt", "beta"), entries);
        assertEquals("Must provide an array of file paths and a destination path",
                host.error("Zip", "zipFiles", "{filePaths: ['" + one + "']}"));
    }

    /**
     * xxhdpi means a density of 3, so a top inset of 24 dp stands for 72 px.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsAreInDp() throws Exception {
        JSONObject insets = host.call("AndroidInsets", "topAndBottom", "{}").getJSONObject("data");
        assertEquals(24, insets.getDouble("top"), 0.01);
        assertEquals(0, insets.getDouble("bottom"), 0.01);
    }

    /** image_one: red over blue, image_two: green over yellow; the merge takes one's left half and two's right half. */
    private void mergeImages(String preview) throws Exception {
        for (String name : new String[] {"one.png", "two.png"}) {
            Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            image.eraseColor(name.equals("one.png") ? Color.RED : Color.GREEN);
            // Only rows 50 to 99 are repainted, so the top half keeps the erase colour and the
            // bottom half gets the second colour.
            for (int y = 50; y < 100; y++) {
                for (int x = 0; x < 200; x++) {
                    image.setPixel(x, y, name.equals("one.png") ? Color.BLUE : Color.YELLOW);
                }
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Lossless PNG keeps the inputs exact, so any colour drift in the checks comes
                // from the JPEG outputs.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        JSONObject result = host.call("ImageMerge", "mergeImages",
                "{image_one: 'one.png', image_two: 'two.png', image_name: 'merged.jpg', image_name_preview: '" + preview + "'}").getJSONObject("data");
        // The preview name is the stem of image_name, then image_name_preview, then .jpg:
        // 'merged.jpg' with '_xs' gives merged_xs.jpg.
        assertEquals(new File(dir, "merged" + preview + ".jpg").getPath(), result.getString("path_preview"));
        // Both inputs must be deleted once the merge succeeds.
        assertFalse(new File(dir, "one.png").exists() || new File(dir, "two.png").exists());
    }

    @Test
    public void mergesFlippedHalvesWithLeftPreview() throws Exception {
        mergeImages("_xs");
        Bitmap merged = BitmapFactory.decodeFile(new File(dir, "merged.jpg").getPath());
        assertEquals(200, merged.getWidth());
        AppHost.assertColor(Color.BLUE, merged, 50, 25);
        AppHost.assertColor(Color.RED, merged, 50, 75);
        AppHost.assertColor(Color.YELLOW, merged, 150, 25);
        AppHost.assertColor(Color.GREEN, merged, 150, 75);
        Bitmap preview = BitmapFactory.decodeFile(new File(dir, "merged_xs.jpg").getPath());
        assertEquals(600, preview.getWidth());
        assertEquals(600, preview.getHeight());
        AppHost.assertColor(Color.BLUE, preview, 300, 150);
        AppHost.assertColor(Color.RED, preview, 300, 450);
    }

    @Test
    public void mergesUnflippedHalvesWithRightPreviewForPro() throws Exception {
        mergeImages("PRO_xs");
        Bitmap merged = BitmapFactory.decodeFile(new File(dir, "merged.jpg").getPath());
        AppHost.assertColor(Color.RED, merged, 50, 25);
        AppHost.assertColor(Color.YELLOW, merged, 150, 75);
        Bitmap preview = BitmapFactory.decodeFile(new File(dir, "mergedPRO_xs.jpg").getPath());
        AppHost.assertColor(Color.GREEN, preview, 300, 150);
        AppHost.assertColor(Color.YELLOW, preview, 300, 450);
    }

    @Test
    public void mergeRejectsMissingOptionsOutsidePathsAndMissingFiles() throws Exception {
        assertEquals("Must provide image_one, image_two, image_name, and image_name_preview!",
                host.error("ImageMerge", "mergeImages", "{image_one: 'a.png', image_two: 'b.png', image_name: 'c.jpg'}"));
        // This case also names missing files but gets the path message, so the path check comes
        // before the check that the files exist.
        assertEquals("Invalid file path",
                host.error("ImageMerge", "mergeImages", "{image_one: 'a.png', image_two: 'b.png', image_name: '../c.jpg', image_name_preview: 'xs'}"));
        assertEquals("One or both image files do not exist",
                host.error("ImageMerge", "mergeImages", "{image_one: 'a.png', image_two: 'b.png', image_name: 'c.jpg', image_name_preview: 'xs'}"));
    }
}
