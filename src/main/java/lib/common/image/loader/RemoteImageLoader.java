/*
 * Each displayImage call queues a job on a two-thread pool. The job looks the URL up in an LRU
 * cache; on a miss it downloads, decodes and caches the image. It then posts the outcome to the
 * main looper, where the bitmap is set on the view and the callback is told of success or failure.
 * The cache and pool are shared by all calls on one loader.
 */
package lib.common.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread, keeps the last ones in memory, and sets them into
 * image views on the main thread.
 */
public class RemoteImageLoader {

    /**
     * At most two downloads run at once; further jobs wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;

    /**
     * @param cacheSize how many images are kept in memory
     */
    public RemoteImageLoader(int cacheSize) {
        // LruCache without an overridden sizeOf counts each entry as 1, so cacheSize is a number
        // of bitmaps, not bytes.
        cache = new LruCache<>(cacheSize);
    }

    public void displayImage(final ImageView view, final String url, final LoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache.get(url);
                Throwable error = null;
                // Two requests for the same uncached URL can both download it, and the later put
                // replaces the earlier bitmap.
                if (bitmap == null) {
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        error = e;
                    }
                    if (bitmap != null) {
                        cache.put(url, bitmap);
                    } else if (error == null) {
                        // decodeStream returns null for data it cannot decode, so a download that
                        // succeeds but holds no image still ends as a failure with this exception.
                        error = new IllegalStateException("Not an image: " + url);
                    }
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                // An ImageView may only be touched on the main thread, hence the post; the
                // callback also runs there, after the bitmap is set, and must not be null.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            view.setImageBitmap(result);
                            callback.onLoadComplete(view, url);
                        } else {
                            callback.onLoadFailed(view, url, failure);
                        }
                    }
                });
            }
        });
    }

    public interface LoadCallback {
        void onLoadComplete(ImageView view, String imageUri);

        void onLoadFailed(ImageView view, String imageUri, Throwable throwable);
    }
}
