/*
 * Runs the two loaders under Robolectric the way Ion calls them: each test calls loadBitmap and
 * blocks on get(), so a loader failure shows up as an ExecutionException wrapping the exception it
 * completed the future with. VideoLoader gets file: URIs of empty temporary files whose only
 * content is a frame registered with the shadow retriever. StreamLoader is tested through an
 * anonymous subclass that supplies a real image file as its stream, since the base class supplies
 * none.
 */
package com.dallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.a.b.g.StreamLoader;
import com.a.b.g.VideoLoader;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The project's Ion loaders, called as Ion calls them. */
@RunWith(RobolectricTestRunner.class)
public class IonLoadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Ion ion = Ion.getDefault(context);

    /**
     * Returns the file: URI form because VideoLoader only handles urls starting with "file". A
     * null frame leaves the path with no registered frame, so the retriever yields no bitmap.
     */
    private String video(String name, Bitmap frame) throws IOException {
        File file = folder.newFile(name);
        // Robolectric's getFrameAtTime() gives the frame stored for time 1.
        if (frame != null) ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
        return file.toURI().toString();
    }

    @Test
    public void videoLoaderGivesTheFrameScaledDownOnlyWhenBothSidesExceedTwiceTheLimits() throws Exception {
        // Both sides exceed 1000, so the ratio is min(500/4000, 500/3000) = 0.125, giving 500x375,
        // while originalSize keeps 4000x3000. The mime type comes from the MediaFile lookup on the
        // .mp4 url, not from the frame.
        BitmapInfo big = new VideoLoader().loadBitmap(context, ion, "big", video("big.mp4", Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888)), 500, 500, false).get();
        assertEquals(new Point(4000, 3000), big.originalSize);
        assertEquals(500, big.bitmap.getWidth());
        assertEquals(375, big.bitmap.getHeight());
        assertEquals("video/mp4", big.mimeType);

        // 1200 exceeds 1000 but 800 does not, so the both-sides test fails and the frame keeps its
        // full size.
        BitmapInfo wide = new VideoLoader().loadBitmap(context, ion, "wide", video("wide.mp4", Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)), 500, 500, false).get();
        assertEquals(1200, wide.bitmap.getWidth());
        assertEquals(800, wide.bitmap.getHeight());
    }

    @Test
    public void videoLoaderIgnoresOtherUrlsAndFailsWithoutAFrame() throws Exception {
        // An https url fails the "file" prefix check, so loadBitmap returns null instead of a
        // future; the .jpg file url below is not a video type and gets null too.
        assertNull(new VideoLoader().loadBitmap(context, ion, "web", "https://www.news.example/clip.mp4", 100, 100, false));
        assertNull(new VideoLoader().loadBitmap(context, ion, "image", video("photo.jpg", null), 100, 100, false));
        try {
            // With no frame the retriever returns null, the loader throws "video bitmap failed to
            // load", and get() rethrows it as the cause.
            new VideoLoader().loadBitmap(context, ion, "empty", video("empty.mp4", null), 100, 100, false).get();
            fail("a video without a frame must fail the future");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause().getMessage().contains("video bitmap failed to load"));
        }
    }

    /** A stream loader whose stream is the given file, as a subclass supplies it. */
    private static StreamLoader streamOf(File file) {
        // Each call opens a new FileInputStream. StreamLoader depends on this because it reads one
        // stream for the bounds pass and a second one for the decode.
        return new StreamLoader() {
            @Override
            protected InputStream getInputStream(Context context, String url) throws IOException {
                return new FileInputStream(file);
            }
        };
    }

    /**
     * The format also names the file, so one format can be used only once per test;
     * TemporaryFolder.newFile throws if the name already exists.
     */
    private File image(String format, int width, int height) throws IOException {
        File file = folder.newFile("image." + format);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    @Test
    public void streamLoaderDecodesStillImagesAndGifsFromTheSubclassStream() throws Exception {
        // With decodeGif false and 40x30 inside the 100x100 limits, the still path decodes at full
        // size and leaves gifDecoder null.
        BitmapInfo still = streamOf(image("png", 40, 30)).loadBitmap(context, ion, "png", "x", 100, 100, false).get();
        assertEquals(new Point(40, 30), still.originalSize);
        assertEquals(40, still.bitmap.getWidth());
        assertNull(still.gifDecoder);

        // decodeGif true together with a bounds pass reporting "image/gif" sends this through
        // loadGif. That keeps the decoder and takes the bitmap from the first frame, hence 20x10.
        BitmapInfo gif = streamOf(image("gif", 20, 10)).loadBitmap(context, ion, "gif", "x", 100, 100, true).get();
        assertEquals("image/gif", gif.mimeType);
        assertNotNull(gif.gifDecoder);
        assertEquals(20, gif.bitmap.getWidth());
        assertEquals(10, gif.bitmap.getHeight());
    }

    @Test
    public void baseStreamLoaderFailsTheFuture() throws Exception {
        try {
            // The base getInputStream returns null, so the bounds pass gets no stream. Only the
            // presence of some cause is checked, not its type.
            new StreamLoader().loadBitmap(context, ion, "none", "x", 100, 100, false).get();
            fail("the base class has no stream");
        } catch (ExecutionException expected) {
            assertNotNull(expected.getCause());
        }
    }
}
