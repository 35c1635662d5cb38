/*
 * Decodes an image off the calling thread for Ion's bitmap pipeline and hands back a future that
 * later holds the result or the error. It opens the source stream twice. The first stream is
 * probed for size and MIME type into decode options. The second stream is decoded either as an
 * ordinary bitmap or, when GIF decoding is requested, as the first frame of a GIF. Subclasses
 * provide the stream through getInputStream.
 */
package com.a.b.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.util.StreamUtility;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.bitmap.IonBitmapCache;
import com.koushikdutta.ion.gif.GifDecoder;
import com.koushikdutta.ion.gif.GifFrame;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loader whose input stream comes from getInputStream(Context, String), which returns null in
 * this class.
 */
public class StreamLoader extends SimpleLoader {
    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion request, final String key, final String url, final int maxWidth, final int maxHeight, final boolean decodeGif) {
        final SimpleFuture<BitmapInfo> ret = new SimpleFuture<>();
        // The caller gets the future at once; all stream work runs on Ion's bitmap executor.
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = getInputStream(context, url);
                    // The returned options carry outWidth, outHeight and outMimeType, which are
                    // read below, and are reused for the real decode.
                    BitmapFactory.Options options = request.getBitmapCache().prepareBitmapOptions(is, maxWidth, maxHeight);
                    // The probe consumes this stream, so it is closed here and a fresh one is
                    // opened for decoding.
                    StreamUtility.closeQuietly(is);

                    // The size comes from the probe, so it records the source's dimensions
                    // whichever decode path runs.
                    Point imageSize = new Point(options.outWidth, options.outHeight);
                    is = getInputStream(context, url);

                    BitmapInfo bd;
                    // TextUtils.equals tolerates a null outMimeType, which then falls through to
                    // the plain bitmap decode.
                    if (decodeGif && TextUtils.equals("image/gif", options.outMimeType)) {
                        bd = loadGif(key, imageSize, is, options);
                    } else {
                        Bitmap bitmap = IonBitmapCache.loadBitmap(is, options);
                        // A null bitmap becomes an exception, so the future fails instead of
                        // completing with null.
                        if (bitmap == null)
                            throw new Exception("Bitmap failed to load");

                        bd = new BitmapInfo(key, options.outMimeType, bitmap, imageSize);
                    }

                    bd.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
                    ret.setComplete(bd);
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is an Error, not an Exception, so it is wrapped here to
                    // fail the future instead of escaping into the executor thread.
                    ret.setComplete(new Exception(e), null);
                } catch (Exception e) {
                    ret.setComplete(e);
                } finally {
                    // This closes the second stream, or the first one if the probe threw before
                    // the second was opened.
                    StreamUtility.closeQuietly(is);
                }
            }
        });
        return ret;
    }

    /**
     * Reads the whole stream into memory. The bitmap comes from the frame returned by gif.nextFrame(), and
     * the parsed object is kept on the result.
     */
    protected BitmapInfo loadGif(String key, Point imageSize, InputStream is, BitmapFactory.Options options) throws IOException {
        // The decoder gets the entire file as one byte array, so memory use grows with the GIF's
        // size.
        GifDecoder gif = new GifDecoder(ByteBuffer.wrap(StreamUtility.readToEndAsArray(is)));
        GifFrame frame = gif.nextFrame();
        BitmapInfo bd = new BitmapInfo(key, options.outMimeType, frame.image, imageSize);
        bd.gifDecoder = gif;
        return bd;
    }

    /**
     * Subclasses override this to open the source; each call must return a new stream positioned
     * at the start.
     */
    protected InputStream getInputStream(Context context, String url) throws IOException {
        return null;
    }
}
