package atws.shared.image;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import ad.images.AdImage;
import ad.images.AdImageCache;
import ad.images.PairedAdBrowser;
import ad.images.ScreenSize;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image loader of the app's ad screens: downloads the named images sized for this device into
 * CachedImage entries; its static methods fetch single files by URL.
 */
public class AdBrowser extends PairedAdBrowser {

    private static final int TIMEOUT = 30000;

    /**
     * Pages of the PDF intro screen.
     */
    public static final AdBrowser PDF_INTRO = new AdBrowser("pdfintro", "pdf_intro",
            new String[] {"page1.png", "page2.png", "page3.png", "page4.png"}, 0L, 500L);

    private AdBrowser(String name, String clientKey, String[] imageNames, long initialDelay, long interval) {
        super(name, clientKey, imageNames, initialDelay, interval, createScreenCache(), null);
    }

    private static AdImageCache createScreenCache() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        ScreenSize size = ScreenSize.findBestSize(metrics.widthPixels, metrics.heightPixels, ScreenSize.ALL_SIZES, ScreenSize.SIZE_480X800);
        return new AdImageCache(size.getWidth(), size.getHeight());
    }

    @Override
    protected AdImage createAdImage(String name, byte[] data, String mimeType, long timestamp) {
        return new CachedImage(name, data, mimeType, timestamp);
    }

    @Override
    protected String getSizePath(int width, int height) {
        return "/" + imagePath + ScreenSize.findLabel(width, height, ScreenSize.ALL_SIZES, ScreenSize.SIZE_480X800);
    }

    @Override
    protected void requestImage(String lastModified, String url, ImageCallback callback) {
        loadImage(lastModified, url, callback);
    }

    @Override
    protected AdImageCache getImageCache() {
        return getPrimaryImages();
    }

    @Override
    protected void onUpdateFinished() {
    }

    /**
     * Downloads the image unless it is unchanged since lastModified (may be null); the callback
     * gets the bytes (null when unchanged or failed), the MIME type and the Last-Modified date.
     */
    public static void loadImage(String lastModified, String url, ImageCallback callback) {
        fetch("GET", url, "If-Modified-Since", lastModified, "Last-Modified", callback);
    }

    /**
     * Downloads the file unless it is unchanged since lastModified (may be null); the callback
     * gets the bytes, the MIME type and the file's ETag.
     */
    public static void loadFile(String lastModified, String url, ImageCallback callback) {
        fetch("GET", url, "If-Modified-Since", lastModified, "ETag", callback);
    }

    /**
     * Asks for the remote ETag of the file without downloading it; when the server answers that
     * the file still matches etag, the callback gets etag back.
     */
    public static void requestEtag(String url, String etag, ImageCallback callback) {
        fetch("HEAD", url, "If-None-Match", etag, "ETag", callback);
    }

    /**
     * Always calls back once: with null data on failure or when the server reports no change.
     */
    private static void fetch(String method, String url, String conditionHeader, String conditionValue, String resultHeader, ImageCallback callback) {
        byte[] data = null;
        String mimeType = null;
        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (conditionValue != null) {
                connection.setRequestProperty(conditionHeader, conditionValue);
            }
            int code = connection.getResponseCode();
            mimeType = connection.getContentType();
            result = connection.getHeaderField(resultHeader);
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && result == null) {
                result = conditionValue;
            }
            if (code == HttpURLConnection.HTTP_OK && "GET".equals(method)) {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    data = out.toByteArray();
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            data = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onImageLoaded(data, mimeType, result);
    }
}
