/*
 * Produces a still thumbnail for local video files in Ion's loading pipeline. Any URL that is not
 * a video file gets null instead of a future. For video files, the work runs on the bitmap
 * executor. On Samsung devices and releases before API 10 it uses ThumbnailUtils, and everywhere
 * else it uses MediaMetadataRetriever. Frames far larger than the requested bounds are shrunk
 * before the result is completed into the future.
 */
package com.a.b.g;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.loader.MediaFile;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.io.File;
import java.net.URI;

public class VideoLoader extends SimpleLoader {
    /**
     * Release is in finally so the retriever is freed even when setDataSource or getFrameAtTime
     * throws. Errors from release are swallowed so they don't replace the return value or the
     * first exception.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap createVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // With no time argument the retriever chooses the frame itself, and it may return
            // null, which loadBitmap turns into an error.
            return retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {}
        }
    }

    /**
     * The lowercasing makes the match case-insensitive, so any manufacturer string containing
     * "samsung" in any case counts.
     */
    static boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion request, final String key, final String url, final int maxWidth, final int maxHeight, final boolean decodeGif) {
        // Stays null unless the url starts with "file" and MediaFile.isVideoFileType accepts info.fileType. Callers get null,
        // not a future, for every other url.
        Future<BitmapInfo> ret = null;
        if (url.startsWith("file")) {
            final MediaFile.MediaFileType info = MediaFile.getFileType(url);
            if (info != null && MediaFile.isVideoFileType(info.fileType)) {
                final SimpleFuture<BitmapInfo> future = new SimpleFuture<>();
                ret = future;
                Ion.getBitmapLoadExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Converts the file URI to a local path, which both thumbnail routes need.
                        final File videoFile = new File(URI.create(url));
                        // Cancellation is checked only here, before decoding starts; once decoding
                        // begins, the work runs to completion.
                        if (future.isCancelled())
                            return;

                        try {
                            Bitmap bitmap;
                            if (isSamsung() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                                // Samsung devices and old releases use the thumbnail utility instead of the frame retriever.
                                bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            } else {
                                bitmap = createVideoThumbnail(videoFile.getAbsolutePath());
                            }

                            if (bitmap == null) {
                                throw new Exception("video bitmap failed to load");
                            }

                            // Records the decoded frame's size before any scaling, so the result
                            // reports the original dimensions.
                            final Point imageSize = new Point(bitmap.getWidth(), bitmap.getHeight());

                            // Scaling happens only when both sides exceed twice the bounds. For
                            // example, a 1920x1080 frame with bounds of 400x300 passes because
                            // 1920 > 800 and 1080 > 600. The ratio is then min(400/1920,
                            // 300/1080), about 0.208, giving roughly 400x225 once the casts
                            // truncate.
                            if (bitmap.getWidth() > maxWidth * 2 && bitmap.getHeight() > maxHeight * 2) {
                                float ratio = Math.min((float)maxWidth / (float)bitmap.getWidth(), (float)maxHeight / (float)bitmap.getHeight());
                                // A zero bound gives a ratio of 0, which would ask for a
                                // zero-sized bitmap, so scaling is skipped and the full frame is
                                // kept.
                                if (ratio != 0)
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * ratio), (int)(bitmap.getHeight() * ratio), true);
                            }

                            BitmapInfo bd = new BitmapInfo(key, info.mimeType, bitmap, imageSize);
                            // Marked as loaded from cache, in the same way as the stream-based
                            // loader.
                            bd.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
                            future.setComplete(bd);
                        } catch (OutOfMemoryError e) {
                            // OutOfMemoryError is wrapped so the future fails with an Exception
                            // instead of the Error escaping into the executor.
                            future.setComplete(new Exception(e));
                        } catch (Exception e) {
                            future.setComplete(e);
                        }
                    }
                });
            }
        }
        return ret;
    }
}
