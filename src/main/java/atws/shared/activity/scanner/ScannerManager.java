/*
 * Scanner settings store whose persistence hooks map onto ApplicationSettings. The scanner string
 * and the reset flag are both kept there. When the feature set and the app facade both allow cloud
 * scanners, it also exposes the list from ScannerCache. Static helpers build intents for the edit
 * filters screen and turn that screen's result extras into FilterOption lists.
 */
package atws.shared.activity.scanner;

import alerts.FilterOption;
import alerts.ScannerEntry;
import alerts.ScannerSearchItem;
import alerts.SettingsStore;
import app.control.Control;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerManager extends SettingsStore {

    private static ApplicationSettings getStorage() {
        return ApplicationSettings.instance;
    }

    public static boolean loadRecords() {
        // True only when both the feature set and the app facade allow cloud scanners.
        return Control.getInstance().getFeatures().supportsCloudScanners() && Providers.getAppFacade().allowsCloudScanners();
    }

    private ScannerManager() {
    }

    public static SettingsStore getInstance() {
        // Lazy creation without locking. The instance field is inherited from SettingsStore.
        if (instance == null) {
            instance = new ScannerManager();
        }
        return instance;
    }

    @Override
    protected boolean isLocal() {
        // isLocal and onLoadingChanged share the same resetScanners setting: one writes it and the
        // other reads it.
        return getStorage().isResetScanners();
    }

    @Override
    protected void onLoadingChanged(boolean loading) {
        getStorage().setResetScanners(loading);
    }

    @Override
    protected String readSource() {
        return getStorage().getScanners();
    }

    @Override
    protected void showMessage(String xml) {
        getStorage().setScanners(xml);
    }

    @Override
    public List<ScannerEntry> getSources() {
        // Returns null when cloud scanners are off. Otherwise it returns the cache's list, which
        // is still null before the first download result.
        if (loadRecords()) {
            return ScannerCache.getInstance().getScanners();
        } else {
            return null;
        }
    }

    @Override
    public boolean isBusy() {
        // Returns true whenever cloud scanners are off. Otherwise it reports the cache's failed
        // flag.
        return loadRecords() ? ScannerCache.getInstance().hasFailed() : true;
    }

    @Override
    protected void onChanged() {
        // No actions
    }

    public static Intent createIntentForInstrument(Context ctx, ScannerSearchItem scanner) {
        Intent intent = new Intent(ctx, Providers.getNavigation().getEditFiltersActivityClass());
        // Keys here must match the ones read back in EditScannerLogic.init.
        intent.putExtra("INSTRUMENT_CODE", scanner.getGroup().getKey());
        intent.putExtra("SCANNER_NAME", scanner.getProfile().getName());
        return intent;
    }

    public static Intent createIntentForCloud(Context ctx, String name, String data) {
        Intent intent = new Intent(ctx, Providers.getNavigation().getEditFiltersActivityClass());
        intent.putExtra("CCP_CLOUD_JSON_SCANNER", data);
        intent.putExtra("SCANNER_NAME", name);
        return intent;
    }

    public static List<FilterOption> parseScanners(Intent data) {
        EditScannerLogic.EditFilterResult result = data.getParcelableExtra(EditScannerLogic.EditFilterResult.INTENT_EXTRA_KEY);
        // Each key in the result's second extras bundle becomes a FilterOption with that key's
        // string value, in the bundle's keySet order.
        Bundle bundle = result.getExtras2();
        List<FilterOption> scanners = new CopyOnWriteArrayList<FilterOption>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            scanners.add(new FilterOption(key, value));
        }
        return scanners;
    }
}
