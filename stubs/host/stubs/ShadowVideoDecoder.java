/*
 * Stand-in for the device's video decoder under Robolectric: a shadow of MediaMetadataRetriever with
 * only the members that ThumbnailGenerate calls, handing on to JCodec. robolectric.properties
 * registers it for every run.
 */
package stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.scale.AWTUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoDecoder {
    private File file;

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        // Headers are ignored and only local file paths work, unlike Android, which also reads
        // network URIs.
        file = new File(uri.replaceFirst("^file://", ""));
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) throws IOException, JCodecException {
        // The option is ignored here, while Android uses it to pick a sync frame or the closest
        // frame.
        BufferedImage image = AWTUtil.toBufferedImage(FrameGrab.getFrameAtSec(file, timeUs / 1e6));
        int width = image.getWidth();
        int height = image.getHeight();
        return Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected String extractMetadata(int keyCode) throws IOException, JCodecException {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) {
            return null;
        }
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            return String.valueOf(Math.round(FrameGrab.createFrameGrab(channel).getVideoTrack().getMeta().getTotalDuration() * 1000));
        }
    }
}
