/*
 * Finds an image for an entity, taking its entity_picture attribute first and its icon attribute
 * second, and turns it into an image name and a URL. loadEntityDrawable then serves the drawable
 * from a weak in-memory cache, from a file in the app cache's icons folder, or from an OkHttp
 * download that is written to that folder and decoded. Cache hits call the listener at once on the
 * calling thread, while network results are posted to the main thread. One shared instance, made
 * on the first getInstance call, holds the caches, the HTTP client and the icon directory.
 */
package com.zenmedor.arielacore.api.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.zenmedor.arielacore.common.Utils.DEBUG;
import static com.zenmedor.arielacore.common.Utils.makeTAG;

public final class ImageUtils {
    /**
     * OkHttp callbacks run on its own threads, so network results are posted through this handler
     * to reach the listener on the main thread.
     */
    private final Handler mMainHandler;

    /**
     * The drawable passed may be null when no image could be resolved or decoded.
     */
    public interface DrawableLoadListener {
        public void onDrawableLoaded(Drawable drawable);
    }

    /**
     * Receives the resolved image name and URL without anything being downloaded.
     */
    public interface DrawableLinkLoadListener {
        public void onLinkLoaded(String image, String url);
    }

    /**
     * DrawableLoadListener under the name and method the Lovelace picture holders implement.
     */
    public interface IEntityDrawableCallback extends DrawableLoadListener {
        public void onEntityDrawableAvailable(Drawable entityDrawable);

        @Override
        default void onDrawableLoaded(Drawable drawable) {
            onEntityDrawableAvailable(drawable);
        }
    }

    /**
     * DrawableLinkLoadListener under the name and method the widget code implements: the image
     * name and the URL it is fetched from.
     */
    public interface IAttributeListener extends DrawableLinkLoadListener {
        public void onComplete(String imageName, String url);

        @Override
        default void onLinkLoaded(String image, String url) {
            onComplete(image, url);
        }
    }

    /**
     * Downloaded images are stored here under their image name, and the disk cache lookup and the
     * path guard are both based on this folder.
     */
    private final File iconDirectory;
    /**
     * Set by the first getInstance call, and later calls reuse it whatever context they pass.
     */
    private static ImageUtils sInstance = null;
    private final static String TAG = makeTAG(ImageUtils.class);
    /**
     * Maps an image name to a weak reference, so the garbage collector may clear an entry. A
     * cleared entry reads as null and the lookup falls back to the disk file.
     */
    private final Map<String, WeakReference<Drawable>> drawableCache = Collections.synchronizedMap(new HashMap<>(20));
    /**
     * Maps an entity id to the last URL downloaded for it. getEntityDrawable checks it to decide
     * whether cached data still matches the entity's current picture.
     */
    private final Map<String, String> urlCache = Collections.synchronizedMap(new HashMap<>(3));
    private final MaterialDesignIconsUtils materialDesignIcons;
    private final OkHttpClient httpClient;
    /**
     * URLs starting with either prefix are relative to the server, and the server URL from Utils
     * is put in front of them.
     */
    private static final String LOCAL_TEXT = "/local/";
    private static final String API_TEXT = "/api/";

    private ImageUtils (Context context) {
        this.iconDirectory = new File(context.getCacheDir(), "icons");
        this.mMainHandler = new Handler(Looper.getMainLooper());
        // The result of mkdir is ignored, and a folder that already exists is simply reused.
        iconDirectory.mkdir();

        httpClient = ApiHTTPClient.getHTTPClient(context);
        this.materialDesignIcons = new MaterialDesignIconsUtils(iconDirectory, httpClient);
    }

    /**
     * The context is used only on the first call, and every later call returns the same instance.
     */
    public static ImageUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageUtils(context);
        }

        return sInstance;
    }

    /**
     * entity_picture takes priority over icon. An icon value shorter than four characters throws
     * from substring, and the exception reaches the caller.
     */
    public void getEntityDrawable(Context context, Entity entity, DrawableLoadListener listener) throws Exception {
        String image = null, url = null;
        boolean useCache = true;

        String icon = entity.attributes.getString("icon");
        String entityPicture   = entity.attributes.getString("entity_picture");

        if (!TextUtils.isEmpty(entityPicture)) {
            image = "image_" + entity.getName();
            url   = Utils.removeDoubleQuotes(entityPicture);

            // A path like "local/pic.jpg" becomes "/local/pic.jpg", so it matches LOCAL_TEXT and
            // gets the server URL.
            if (url.startsWith("local/"))
                url = "/" + url;

            if (url.startsWith(LOCAL_TEXT) || url.startsWith(API_TEXT)) {
                url = Utils.getServerURL(context) + url;

                if (DEBUG) Log.d(TAG, "getEntityDrawable: using server entity picture = " + url);
            } else if (DEBUG) Log.d(TAG, "getEntityDrawable: using entity picture = " + url);

            // The cache is used only when this URL equals the last one downloaded for the entity
            // and the entity is not a camera. On the first call there is no entry, equals(null) is
            // false, and the image is downloaded.
            useCache = url.equals(urlCache.get(entity.id)) && entity.type != EntityType.CAMERA;
        } else if (!TextUtils.isEmpty(icon)) {
            // This drops the first four characters of the icon value, a prefix such as "mdi:", so
            // "mdi:lightbulb" gives "lightbulb".
            image = icon.substring(4);
            url = materialDesignIcons.getUrlFromName(image);
        }

        if (image != null && url != null)
            loadEntityDrawable(context, entity, image, url, useCache, listener);
        else {
            // When neither attribute gives a name and a URL, the listener gets null at once on the
            // calling thread.
            if (listener != null)
                listener.onDrawableLoaded(null);

            Log.e(TAG, "getEntityDrawable: null media for entity = " + entity.toString());
        }
    }

    /**
     * This ignores entity_picture and always goes through the icon path with the cache turned on.
     */
    public void getEntityDefaultPicture(Context context, Entity entity, DrawableLoadListener listener) throws Exception {
        String image = null, url = null;

        String icon = entity.attributes.getString("icon");
        if (!TextUtils.isEmpty(icon)) {
            image = icon.substring(4);
            url = materialDesignIcons.getUrlFromName(image);
        }

        if (image != null && url != null)
            loadEntityDrawable(context, entity, image, url, true, listener);
        else {
            if (listener != null)
                listener.onDrawableLoaded(null);

            Log.e(TAG, "getEntityDefaultPicture: null media for entity = " + entity.id);
        }
    }

    /**
     * Unlike getEntityDrawable, a path starting with "local/" without a leading slash is not
     * normalised here, so it is treated as an icon name and loses its first four characters.
     */
    public String getMDIImageLink(Context context, String image) {
        if (image.startsWith(LOCAL_TEXT) || image.startsWith(API_TEXT)) {
            return (Utils.getServerURL(context) + image);
        } else
            return materialDesignIcons.getUrlFromName(image.substring(4));
    }

    /**
     * This picks a source the same way as getEntityDrawable but does not strip quotes or normalise
     * "local/". The listener is not called when nothing resolves.
     */
    public void getEntityLink(Context context, Entity entity, DrawableLinkLoadListener listener) throws Exception {
        String image = null, url = null;

        String icon = entity.attributes.getString("icon");
        String entityPicture = entity.attributes.getString("entity_picture");

        if (!TextUtils.isEmpty(entityPicture)) {
            image = "image_" + entity.getName();
            if (entityPicture.startsWith(LOCAL_TEXT) || entityPicture.startsWith(API_TEXT)) {
                url = Utils.getServerURL(context) + entityPicture;

                if (DEBUG) Log.d(TAG, "getEntityLink: using server entity picture = " + url);
            } else {
                url = entityPicture;
                if (DEBUG) Log.d(TAG, "getEntityLink: using entity picture = " + url);
            }
        } else if (!TextUtils.isEmpty(icon)) {
            image = icon.substring(4);
            url = materialDesignIcons.getUrlFromName(image);
        }

        if (image != null && url != null)
            listener.onLinkLoaded(image, url);
    }

    /**
     * With no entity, a downloaded image is written to disk but is not added to drawableCache or
     * urlCache.
     */
    public void getEntityDrawable(Context context, String image, String url, DrawableLoadListener listener) throws Exception {
        if (DEBUG)
            Log.d(TAG, "getEntityDrawable: imageName = " + image + " imageURL = " + url);

        if (image != null && url != null)
            loadEntityDrawable(context, null, image, url, true, listener);
    }

    /**
     * This is the same as above, except the caller decides whether the memory and disk caches are
     * checked first.
     */
    public void getEntityDrawable(Context context, String image, String url, DrawableLoadListener listener, boolean useCache) throws Exception {
        if (DEBUG)
            Log.d(TAG, "getEntityDrawable: imageName = " + image + " imageURL = " + url);

        if (image != null && url != null)
            loadEntityDrawable(context, null, image, url, useCache, listener);
    }

    private boolean isInsideIconDirectory(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. The trailing separator stops a
            // sibling such as "icons2" from matching the "icons" prefix.
            String base = iconDirectory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private Drawable getDrawable(Drawable drawable) {
        if (drawable == null)
            return null;
        try {
            // Each caller gets a new mutable copy from the shared constant state, so a change to
            // its tint or bounds does not affect the cached instance. If there is no constant
            // state, the exception is caught and the original is returned.
            return drawable.getConstantState().newDrawable().mutate();
        } catch (Exception e) {
            Log.e(TAG, "getDrawable: exception = " + e.toString());
            return drawable;
        }
    }

    /**
     * The lookup order is memory cache, then disk file, then network. With useCache false, both
     * cache checks are skipped and the image is always downloaded.
     */
    private void loadEntityDrawable(Context context, Entity entity, final String image, String url, boolean useCache, final DrawableLoadListener listener) {
        if (DEBUG) Log.d(TAG, "loadEntityDrawable: image = " + image + " url = " + url + " use cache = " + useCache);
        if (useCache) {
            // A missing key and a weak reference that has been cleared both give null here.
            Drawable drawable = drawableCache.get(image) != null ? drawableCache.get(image).get() : null;
            if (drawable != null) {
                if (DEBUG) Log.d(TAG, "Loading " + image + " from cache");
                listener.onDrawableLoaded(getDrawable(drawable));
                return;
            } else {
                if (DEBUG) Log.e(TAG, "imageName = " + image + " not found on cache");
            }

            // The disk lookup only tries "<image>.png". The download step can save a name ending
            // in ".svg" or ".jpg", and those files are not found here.
            File icon = new File(iconDirectory, image + ".png");
            if (isInsideIconDirectory(icon) && icon.exists()) {
                if (DEBUG) Log.d(TAG, "imageName = " + image + " exists = " + icon.getAbsolutePath());
                // SVG URLs are never decoded from disk, so they count as a miss and are downloaded
                // again.
                Drawable ret = url.contains("svg") ? null : Drawable.createFromPath(icon.getAbsolutePath());
                if (ret != null) {
                    if (DEBUG) Log.d(TAG, "Loading " + image + " from file");
                    drawableCache.put(image, new WeakReference<Drawable>(ret));
                    listener.onDrawableLoaded(getDrawable(ret));
                    return;
                } else {
                    Log.e(TAG, "Failed to read from file image = " + image);
                }
            }
        }

        if (url.startsWith("local/"))
            url = "/" + url;

        final String _url;
        if (url.startsWith(LOCAL_TEXT) || url.startsWith(API_TEXT)) {
            _url = Utils.getServerURL(context) + url;
        } else _url = url;

        // The anonymous callback can only capture effectively final values, so these copies are
        // made first.
        final Entity _entity = entity;
        final String _image = image;

        if (DEBUG) Log.d(TAG, "loadEntityDrawable(): Loading " + image + " from " + _url);

        Request request = new Request.Builder().url(_url).build();

        // enqueue returns at once, and the listener is called later from the callback.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "loadEntityDrawable: exception = " + e.toString() + " failed to load url image = " + _url);
                // A network failure still reaches the listener, as null on the main thread.
                mMainHandler.post(() -> listener.onDrawableLoaded(null));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // When the body is null, the method returns without calling the listener.
                if (response.body() == null) {
                    Log.e(TAG, "loadEntityDrawable: null body failed to load url image = " + _url);
                    return;
                }

                final InputStream inputStream = response.body().byteStream();

                // Camera snapshots are decoded straight from the stream and never written to disk
                if (_entity != null && _entity.isCamera()) {
                    // If decoding fails, the exception is caught and logged, and nothing is posted
                    // to the listener.
                    try {
                        Drawable img = Drawable.createFromStream(inputStream, _image);
                        final Drawable img_ = img;

                        mMainHandler.post(() -> listener.onDrawableLoaded(getDrawable(img_)));
                        inputStream.close();
                    } catch (Exception e) {
                        Log.e(TAG, "loadEntityDrawable: exception = " + e.toString() + " failed to load url image = " + _url);
                    }
                    return;
                }

                File iconFile = null;
                try {
                    byte[] byteChunk = new byte[1024];
                    int n;

                    boolean isSvg = _url.contains("svg");

                    // For example, "image_kitchen" with a non-SVG URL becomes "image_kitchen.png",
                    // and "lightbulb" with an SVG URL becomes "lightbulb.svg". Names already
                    // ending in .png or .jpg are kept as they are, and any "/local/" in the name
                    // is removed.
                    String newImageName = (_image.endsWith(".png") || _image.endsWith(".jpg") ?
                            _image : _image + (isSvg ? ".svg" : ".png")).replace(LOCAL_TEXT, "");

                    File candidate = new File(iconDirectory, newImageName);
                    // Throwing here skips the write and leaves iconFile null.
                    if (!isInsideIconDirectory(candidate))
                        throw new IOException("image name outside icon directory: " + newImageName);
                    iconFile = candidate;
                    if (DEBUG) Log.d(TAG, "loadEntityDrawable: iconFile = " + iconFile.getAbsolutePath());

                    // The stream is copied in 1 KB chunks, and try-with-resources closes the file
                    // even if a read fails.
                    try (FileOutputStream fos = new FileOutputStream(iconFile)) {
                        while ((n = inputStream.read(byteChunk)) != -1) {
                            fos.write(byteChunk, 0, n);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "loadEntityDrawable: exception writing = " + e.toString());
                }

                inputStream.close();


                // This is only logged. For a non-SVG URL, the null makes getAbsolutePath throw in
                // the block below, which is caught, and no result is posted.
                if (iconFile == null)
                    Log.e(TAG, "loadEntityDrawable: null iconFile");

                try {
                    // SVG files are stored but not decoded, so the listener receives null for
                    // them.
                    Drawable img = _url.contains("svg") ? null : Drawable.createFromPath(iconFile.getAbsolutePath());

                    // Only calls made with an entity fill the caches. Recording the URL lets the
                    // next getEntityDrawable call for the same picture use the cache.
                    if (_entity != null && !_entity.isCamera()) {
                        drawableCache.put(_image, new WeakReference<>(img));
                        urlCache.put(entity.id, _url);
                    }

                    // The result is posted to the main thread, and getDrawable gives the listener
                    // its own copy.
                    mMainHandler.post(() -> listener.onDrawableLoaded(getDrawable(img)));
                } catch (Exception e) {
                    Log.e(TAG, "loadEntityDrawable: exception = " + e.toString() + " failed to load url image = " + _url);
                }
            }
        });
    }
}
