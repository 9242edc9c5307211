/*
 * Downloads remote files in the background and revalidates cached copies by etag, while subclasses
 * handle lookup, storage and when to revalidate. downloadFile decides under a lock whether a URL
 * needs a full fetch, an etag check or nothing. fetchFile and checkEtag run on a fixed thread
 * pool, and every path ends in markLoadFinished so the URL can be requested again. Listeners are
 * told of a file only after saveFile reports success.
 */
package app.remotefile;

import android.content.Context;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.image.AdBrowser;

import com.connection.thread.DumpableThread;

import app.core.AppLog;

import ad.images.PairedAdBrowser.ImageCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class RemoteFileLoader {

    private final List<FileLoadListener> listeners = new CopyOnWriteArrayList<FileLoadListener>();
    /**
     * URLs with a fetch or check in progress; while a URL is listed, further requests for it are
     * ignored.
     */
    private final List<String> activeUrls = new CopyOnWriteArrayList<String>();
    private final Context context;
    private final ExecutorService executor;

    protected Context getContext() { return context; }

    public void addListener(FileLoadListener listener) {
        // Duplicate registrations are ignored, and the copy-on-write list lets listeners change
        // while a notification loop runs.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(FileLoadListener listener) {
        listeners.remove(listener);
    }

    public void requestFile(String forUrl, String fileName) {
        downloadFile(forUrl, fileName, false);
    }

    public void downloadFile(final String forUrl, final String fileName, boolean force) {
        synchronized (activeUrls) {
            // A repeated request, even a forced one, returns without queueing anything.
            if (!activeUrls.contains(forUrl)) {
                activeUrls.add(forUrl);
                // force skips the lookup, so the file is fetched even when a cached copy exists.
                FileMetaData meta = force ? null : findMeta(forUrl, fileName);
                // A record stored for a different URL is treated as absent.
                if (meta != null && !AppLog.isEqual(meta.getUrl(), forUrl)) {
                    AppLog.debug(String.format("RemoteFileLoader.downloadFile: local %s refers to another URL=%s", meta, forUrl));
                    meta = null;
                }
                // Subclass hook, called whenever no usable record exists, before the fetch is
                // queued.
                if (meta == null) onFileMissing(fileName);
                // a cached copy with an etag is either revalidated or reused as is
                if (meta != null && meta.getEtag() != null) {
                    // If no check is needed, the cached file is reused and the URL released at
                    // once; a record without an etag is fetched in full.
                    if (needsEtagCheck(meta)) {
                        checkEtag(meta);
                    } else {
                        markLoadFinished(forUrl);
                    }
                } else {
                    fetchFile(forUrl, fileName);
                }
            }
        }
    }

    protected void onFileMissing(String fileName) {
    }

    private void checkEtag(final FileMetaData localMeta) {
        Runnable task = new Runnable() {
            public void run() {
                // storeMeta runs on the pool thread with the same record, before the remote check.
                storeMeta(localMeta);
                AdBrowser.requestEtag(localMeta.getUrl(), localMeta.getEtag(), new ImageCallback() {
                    public void onImageLoaded(byte[] data, String type, String remoteETag) {
                        AppLog.logWithFlag(String.format("RemoteFileLoader.checkEtag: %s(%s) local etag=%s remote etag=%s",
                                localMeta.getFileName(), localMeta.getUrl(), localMeta.getEtag(), remoteETag), true);
                        // Any mismatch, including a null remote etag, starts a full fetch, and the
                        // URL stays active until that fetch's callback finishes.
                        if (!localMeta.getEtag().equals(remoteETag)) {
                            fetchFile(localMeta.getUrl(), localMeta.getFileName());
                        } else {
                            markLoadFinished(localMeta.getUrl());
                        }
                    }
                });
            }
        };
        executor.execute(task);
    }

    private void markLoadFinished(String url) {
        synchronized (activeUrls) {
            activeUrls.remove(url);
        }
    }

    private void fetchFile(final String url, final String fileName) {
        Runnable task = new Runnable() {
            public void run() {
                AppLog.logWithFlag("Loading file " + fileName, true);
                AdBrowser.loadFile(null, url, new ImageCallback() {
                    public void onImageLoaded(final byte[] data, String type, String etag) {
                        AppLog.logWithFlag(String.format("Loading file: size=%s bytes, type=%s",
                                (data != null) ? data.length : "null", type), true);
                        // Null or empty data saves nothing and notifies no one, but the URL is
                        // still released below.
                        if (data != null && data.length > 0) {
                            try {
                                if (saveFile(url, fileName, etag, data)) {
                                    // Listener calls are handed to BaseTwsPlatform.post instead of
                                    // being made on the pool thread.
                                    BaseTwsPlatform.post(new Runnable() {
                                        public void run() {
                                            for (FileLoadListener anotherListener : listeners) {
                                                anotherListener.onFileLoaded(url, fileName);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // An exception from saveFile is logged and swallowed, so
                                // markLoadFinished still runs.
                                AppLog.logError("Can't create Logo Icon", e);
                            }
                        }
                        // Runs after every load callback; a callback that never arrives leaves the
                        // URL blocked.
                        markLoadFinished(url);
                    }
                });
            }
        };
        executor.execute(task);
    }

    public interface FileLoadListener {

        void onFileLoaded(String url, String fileName);

    }

    /**
     * Decides whether a cached record with an etag must be checked against the server or reused as
     * is.
     */
    protected abstract boolean needsEtagCheck(FileMetaData meta);

    /**
     * Returns the cached record for the URL and name, or null to force a download.
     */
    protected abstract FileMetaData findMeta(String url, String fileName);

    protected abstract void storeMeta(FileMetaData data);

    /**
     * Stores the downloaded content; returning true is what triggers listener notification.
     */
    protected abstract boolean saveFile(String url, String fileName, String etag, byte[] content);

    public RemoteFileLoader(final String threadName, int threads) {
        context = Providers.getServiceProvider().getContext().getApplicationContext();
        // threads sets the pool size, and every worker is a DumpableThread named threadName.
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new DumpableThread(r, threadName);
            }
        });
    }

}
