package com.a.b.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import com.a.b.u;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loader whose input stream comes from a(Context, String), which returns null in this class.
 */
public class k extends j {
    @Override
    public com.a.a.b.e<com.a.b.a.b> a(final Context context, final com.a.b.h request, final String key, final String url, final int maxWidth, final int maxHeight, final boolean decodeGif) {
        final com.a.a.b.i ret = new com.a.a.b.i<>();
        com.a.b.h.a().execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = a(context, url);
                    // The first stream is read only for the options (bounds and mime type) and
                    // then closed. A read stream can't be rewound, so a second stream is opened
                    // for the real decode.
                    BitmapFactory.Options options = request.h().a(is, maxWidth, maxHeight);
                    com.a.a.f.g.a(new Closeable[]{is});

                    // Taken from the first pass, so it holds the source dimensions whatever the
                    // decode below does.
                    Point imageSize = new Point(options.outWidth, options.outHeight);
                    is = a(context, url);

                    com.a.b.a.b bd;
                    // The animated path needs both the caller's flag and a reported mime type of
                    // exactly "image/gif". Otherwise even a GIF is decoded as a still bitmap.
                    if (decodeGif && TextUtils.equals("image/gif", options.outMimeType)) {
                        bd = a(key, imageSize, is, options);
                    } else {
                        Bitmap bitmap = com.a.b.a.d.a(is, options);
                        if (bitmap == null)
                            throw new Exception("Bitmap failed to load");

                        bd = new com.a.b.a.b(key, options.outMimeType, bitmap, imageSize);
                    }

                    bd.d = u.LOADED_FROM_CACHE;
                    ret.b(bd);
                } catch (OutOfMemoryError e) {
                    ret.b(new Exception(e), null);
                } catch (Exception e) {
                    ret.a(e);
                } finally {
                    // Closes the second stream on every path; the first was already closed after
                    // the bounds pass.
                    com.a.a.f.g.a(new Closeable[]{is});
                }
            }
        });
        return ret;
    }

    /**
     * Reads the whole stream into memory. The bitmap comes from the frame returned by gif.c(), and
     * the parsed object is kept on the result.
     */
    protected com.a.b.a.b a(String key, Point imageSize, InputStream is, BitmapFactory.Options options) throws IOException {
        com.a.b.f.a_2 gif = new com.a.b.f.a_2(ByteBuffer.wrap(com.a.a.f.g.a(is)));
        com.a.b.f.b frame = gif.c();
        com.a.b.a.b bd = new com.a.b.a.b(key, options.outMimeType, frame.a, imageSize);
        bd.g = gif;
        return bd;
    }

    protected InputStream a(Context context, String url) throws IOException {
        return null;
    }
}
