package com.DalraTra.MillionWallpapers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads asset images off the main thread and keeps them in a memory cache (one loader per app). */
public class ImageLoader {
    private static ImageLoader instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread: images are decoded one at a time, in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // sized in bytes: an eighth of the heap
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // Weighed in bytes to match the byte-sized limit: a 1080x1920 ARGB_8888 bitmap
                    // is 1080 * 1920 * 4 = 8,294,400 bytes, and a 256 MiB heap gives a 32 MiB
                    // cache.
                    return value.getBitmap().getByteCount();
                }
            };

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static synchronized ImageLoader from(Context context) {
        if (instance == null) {
            // The application context, so the single instance holds no activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    // Returns the cached image now, or null and sets it on the request's view once decoded,
    // if the view's tag still names that path.
    public BitmapDrawable load(final String assetPath, final ThumbnailRequest request) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // A path requested again before its decode finishes is decoded again.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = decode(assetPath);
                // A failed decode is not cached, so the next load retries it.
                if (drawable == null) return;
                // Called on the worker thread; LruCache synchronizes its own access.
                cache.put(assetPath, drawable);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been reused for another path meanwhile; only a view
                        // still tagged with this path gets the image.
                        if (assetPath.equals(request.view.getTag())) {
                            request.view.setImageDrawable(drawable);
                        }
                    }
                });
            }
        });
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
