package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.obvizo.v2.GBApplication;

import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache des pochettes : l'image d'une adresse (http, https, file ou content) est chargée une fois,
 * en arrière-plan, puis gardée pour les appels suivants.
 */
public final class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final Set<String> mRequested = ConcurrentHashMap.newKeySet();
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * @return l'image déjà chargée pour cette adresse, sinon null, et son chargement est lancé
     */
    public Bitmap getBigImage(String url) {
        Bitmap bitmap = mCache.get(url);
        if (bitmap == null && mRequested.add(url)) {
            mLoader.execute(() -> load(url));
        }
        return bitmap;
    }

    private void load(String url) {
        Uri uri = Uri.parse(url);
        try (InputStream in = "content".equals(uri.getScheme())
                ? GBApplication.getAppContext().getContentResolver().openInputStream(uri)
                : new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) mCache.put(url, bitmap);
        } catch (Exception e) {
            // une adresse illisible reste sans image
        }
    }
}
