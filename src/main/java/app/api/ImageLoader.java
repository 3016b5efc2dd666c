package app.api;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;

import java.util.Date;

/**
 * Static Glide wrapper: every image of the app is loaded into its ImageView through here. Glide
 * takes remote URLs and local file paths alike. A null or empty URL clears the view (or shows the
 * placeholder, where one is given). A placeholder id of 0 or below means none.
 */
public class ImageLoader {

    public static void load(String url, ImageView imageView) {
        load(url, 0, imageView);
    }

    public static void load(String url, int placeholder, ImageView imageView) {
        if (imageView == null) return;
        if (url == null || url.isEmpty()) {
            clear(imageView, placeholder);
            return;
        }
        withPlaceholder(Glide.with(imageView).load(url), placeholder).into(imageView);
    }

    public static void loadImage(String url, ImageView imageView) {
        load(url, 0, imageView);
    }

    public static void loadImage(String url, int placeholder, ImageView imageView) {
        load(url, placeholder, imageView);
    }

    public static void display(String url, ImageView imageView) {
        load(url, 0, imageView);
    }

    public static void loadUrl(String url, int placeholder, ImageView imageView) {
        load(url, placeholder, imageView);
    }

    public static void loadLogo(String url, ImageView imageView) {
        load(url, 0, imageView);
    }

    public static void loadChannelLogo(String url, ImageView imageView) {
        load(url, 0, imageView);
    }

    public static void loadChannelImage(String url, ImageView imageView) {
        load(url, 0, imageView);
    }

    /**
     * Downloaded content keeps its picture as a local file path, which Glide reads like a URL.
     */
    public static void loadOffline(String path, ImageView imageView) {
        load(path, 0, imageView);
    }

    public static void loadResource(int resId, ImageView imageView, int placeholder) {
        if (imageView == null) return;
        withPlaceholder(Glide.with(imageView).load(resId), placeholder).into(imageView);
    }

    public static void loadUri(Uri uri, ImageView imageView) {
        if (imageView == null) return;
        if (uri == null) {
            clear(imageView, 0);
            return;
        }
        Glide.with(imageView).load(uri).into(imageView);
    }

    /**
     * Decodes the image at the given width, keeping its aspect ratio.
     */
    public static void loadScaled(Uri uri, ImageView imageView, int width) {
        if (imageView == null) return;
        if (uri == null || width <= 0) {
            loadUri(uri, imageView);
            return;
        }
        Glide.with(imageView).load(uri).override(width, com.bumptech.glide.request.target.Target.SIZE_ORIGINAL).into(imageView);
    }

    /**
     * The date is the cache key's signature, so a banner published under the same URL on another
     * date is fetched again.
     */
    public static void loadBannerWithDate(String url, ImageView imageView, Date date) {
        loadBanner(url, imageView, 0, null, date);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void loadBanner(String url, ImageView imageView, int placeholder, RequestListener listener, Date date) {
        if (imageView == null) return;
        if (url == null || url.isEmpty()) {
            clear(imageView, placeholder);
            return;
        }
        RequestBuilder<Drawable> request = withPlaceholder(Glide.with(imageView).load(url), placeholder);
        if (date != null) {
            request = request.signature(new ObjectKey(date.getTime()));
        }
        if (listener != null) {
            request = request.listener(listener);
        }
        request.into(imageView);
    }

    private static <T> RequestBuilder<T> withPlaceholder(RequestBuilder<T> request, int placeholder) {
        if (placeholder > 0) {
            return request.placeholder(placeholder).error(placeholder);
        }
        return request;
    }

    private static void clear(ImageView imageView, int placeholder) {
        Glide.with(imageView).clear(imageView);
        if (placeholder > 0) {
            imageView.setImageResource(placeholder);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
