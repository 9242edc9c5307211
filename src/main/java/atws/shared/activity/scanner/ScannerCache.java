/*
 * Holds two scanner lists for one process. One is read from the user's persistent store as
 * "symbol|name" lines. The other is downloaded from cloud storage on a worker thread once a
 * listener is set. The download callback keeps MOSAIC and ADVSCAN entries, copies their payloads
 * onto cached entries with the same symbol, writes the cache back, then flags the data as loaded
 * and notifies the single registered listener. The loaded and failed flags let a late listener be
 * notified at once or let callers check for an error.
 */
package atws.shared.activity.scanner;

import alerts.ScannerEntry;
import alerts.ScannerLifecycleListener;
import app.cloud.s3.CloudStorage;
import app.cloud.s3.CloudWorkerThread;
import app.control.Control;
import app.core.AppLog;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import com.connection.util.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerCache {
    // Singleton.
    private static ScannerCache instance = null;
    /**
     * Guards creation and clearing of the singleton instance.
     */
    private static final Object lock = new Object();
    private boolean loaded = false;
    private boolean failed = false;
    /**
     * Result of the cloud download. It stays null until the first chunk or completion arrives.
     */
    private ArrayList<ScannerEntry> scanners;
    /**
     * Entries read from the persistent store. It stays null until a store is available on some
     * getInstance call.
     */
    private CopyOnWriteArrayList<ScannerEntry> cachedScanners;
    private ScannerLifecycleListener listener;

    /**
     * Every call, including one on an existing instance, runs loadFromStorage. That method does
     * work only the first time a store is present.
     */
    public static ScannerCache getInstance() {
        ScannerCache cache = instance;
        if (cache == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ScannerCache();
                }
                cache = instance;
            }
        }
        cache.loadFromStorage();
        return cache;
    }

    /**
     * The next getInstance builds a new object and reloads from storage. Callbacks of a download
     * already under way still write into the old object.
     */
    public static void reset() {
        synchronized (lock) {
            instance = null;
        }
    }

    public ArrayList<ScannerEntry> getScanners() {
        return scanners;
    }

    public boolean hasFailed() {
        return failed;
    }

    /**
     * The stored string is split on newlines, then each line on "|". For example "a|x\nb|y" yields
     * entries (a,x) and (b,y). A line with fewer than two tokens becomes a null entry, and tokens
     * after the second are dropped.
     */
    private void loadFromStorage() {
        PersistentStore storage = UserPersistentStorage.getStore();
        if (cachedScanners == null && storage != null) {
            cachedScanners = new CopyOnWriteArrayList<ScannerEntry>();
            String data = storage.getCloudScanners();
            if (data != null) {
                final DelimitedTokenizer timeTokenizer = new DelimitedTokenizer(data, "\n");
                while (timeTokenizer.hasMoreTokens()) {
                    String token = timeTokenizer.nextToken();
                    cachedScanners.add(parseScanner(token));
                }
            }
        }
    }

    private ScannerEntry parseScanner(String data) {
        DelimitedTokenizer timeTokenizer = new DelimitedTokenizer(data, "|");
        ArrayList<String> tokens = new ArrayList<String>();
        while (timeTokenizer.hasMoreTokens()) {
            tokens.add(timeTokenizer.nextToken());
        }
        return tokens.size() > 1 ? new ScannerEntry(tokens.get(0), tokens.get(1)) : null;
    }

    public void setListener(ScannerLifecycleListener listener) {
        // Only one listener is held, and a new one replaces the old. Before loading finishes, each
        // call queues another download rather than waiting for the current one.
        this.listener = listener;
        if (loaded) {
            listener.onLoaded();
        } else {
            CloudWorkerThread.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // start asynchronous operation
                    CloudStorage cloudStorage = Control.getInstance().getCloudStorage();
                    // On this early return the listener is not notified, and both loaded and
                    // failed stay false.
                    if (cloudStorage == null) {
                        AppLog.warn("'getScannersFromCloud' failed since CloudStorageManager is already destroyed.");
                        return;
                    }
                    cloudStorage.downloadWithType("tws.scan", cloudStorage.getBucketName(),
                            new ScannerCallback());
                }
            });
        }
    }

    public void removeListener(ScannerLifecycleListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Writes the reverse of the loadFromStorage format with no trailing newline, e.g. two entries
     * give "s1|n1\ns2|n2". Callers must ensure cachedScanners is non-null.
     */
    private void saveToStorage() {
        PersistentStore storage = UserPersistentStorage.getStore();
        if (storage != null) {
            StringBuffer data = new StringBuffer();
            int last = cachedScanners.size() - 1;
            for (int i = 0; i <= last; i++) {
                ScannerEntry entry = cachedScanners.get(i);
                data.append(entry.getSymbol());
                data.append("|");
                data.append(entry.getName());
                if (i < last) {
                    data.append("\n");
                }
            }
            storage.setCloudScanners(data.toString());
        }
    }

    private class ScannerCallback extends CloudStorage.StorageOperation {

        @Override
        protected void onComplete() {
            // A completion keeps any list filled by onChunk and otherwise sets an empty one.
            if (scanners == null) {
                scanners = new ArrayList<ScannerEntry>();
            }
            loaded = true;
            // The listener is copied first so that a concurrent removeListener cannot null it
            // between the check and the call.
            ScannerLifecycleListener callback = listener;
            if (callback != null) {
                callback.onLoaded();
            }
        }

        @Override
        protected void onProgress(int progress) {
            // Ignore.
        }

        @Override
        protected void onChunk(byte[] chunkBytes) {
            try {
                // Each chunk must be one complete JSON array. The list it builds replaces the
                // previous one instead of adding to it.
                JSONArray array = new JSONArray(new String(chunkBytes));
                ArrayList<ScannerEntry> scanners = new ArrayList<ScannerEntry>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String type = obj.getString("type");
                    // Only the first cached entry whose symbol equals displayName gets the payload
                    // as its name.
                    if (type.equals("MOSAIC") || type.equals("ADVSCAN")) {
                        scanners.add(new ScannerEntry(obj.getString("displayName"), obj.getString("payload")));
                        if (cachedScanners != null) {
                            for (ScannerEntry entry : cachedScanners) {
                                if (entry.getSymbol().equals(obj.getString("displayName"))) {
                                    entry.setName(obj.getString("payload"));
                                    break;
                                }
                            }
                        }
                    }
                }

                // On a parse error the old list stays, but loading is still marked done and the
                // listener is told it loaded.
                ScannerCache.this.scanners = scanners;
            } catch (JSONException e) {
                AppLog.logAlert("Incoming JSON is invalid and cannot be parsed: " + e.getMessage());
            }
            // The cache is written back even after a parse error, since only the cloud list
            // assignment sits inside the try.
            if (cachedScanners != null) {
                saveToStorage();
            }
            loaded = true;
            ScannerLifecycleListener callback = listener;
            if (callback != null) {
                callback.onLoaded();
            }
        }

        @Override
        protected void onError(String message) {
            // Only failed is set. The loaded flag is left as it was, so a later setListener still
            // starts a new download.
            failed = true;
            ScannerLifecycleListener callback = listener;
            if (callback != null) {
                callback.onLoadFailed();
            }

        }
    }
}
