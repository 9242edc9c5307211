/*
 * Offers key recovery or, when migration is available, migration, together with a dismiss choice.
 * createFragment stores a message resource and a dismiss label in the arguments; when the view is
 * built these decide the texts and the dismiss button's visibility, and both buttons forward to
 * the listener. installedMergedAppName checks a fixed list of packages for another merged app, and
 * showAuthTakeoverWarningIfNeeded uses its name to replace the summary with a warning.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;

import com.ib.ibkey.model.MigrationHelper;

import text.TextTemplates;

/**
 * The UI for IBKey recovery.
 *
 */
public class IbKeyStartRecoveryFragment extends IbKeyBaseFragment {
    /**
     * Argument keys for the message resource id and the dismiss button label resource id.
     */
    private static final String MESSAGE = "message";
    private static final String DISMISS_BUTTON = "dismissedButton";
    private OnRecoveryListener m_listener;

    /**
     * Checked in this order by installedMergedAppName; the first package that qualifies wins.
     */
    private static final String[] ATWS_FLAVORS_PACKAGE_NAMES = new String[]{
            "handytrader.app",
            "atws.app",
            "activotrade.app",
            "agoramobile.app",
            "atws.amazon.app",
            "dbm.app",
            "lynxtrading.app",
            "todaystrader.app",
            "mexem.app",
            "captrader.app",
            "derayah.app",
            "riyad.app",
            "aton.app",
    };

    /**
     * First merged flavor ATWS app had this version code
     */
    private static final int FIRST_MERGED_ATWS_VERSION = 945;

    /**
     * Listener, which will be called when the user chooses to recover or to dismiss.
     */
    public void setOnIbKeyStartRecoveryFragmentListener(OnRecoveryListener listener) {
        m_listener = listener;
    }

    /**
     * Creates the fragment.
     *
     * @param message the start key message text resource id.
     */
    public static IbKeyStartRecoveryFragment createFragment(int message) {
        IbKeyStartRecoveryFragment r = new IbKeyStartRecoveryFragment();
        Bundle b = new Bundle();
        b.putInt(MESSAGE, message);
        // The dismiss label is always set here, so the hidden-button branch applies only to
        // arguments supplied some other way.
        b.putInt(DISMISS_BUTTON, R.string.NO_THANKS);
        r.setArguments(b);

        return r;
    }

    @Override protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_start_recovery_fragment, container, false);

        // Button listeners
        Button recoverButton = (Button) root.findViewById(R.id.recoverButton);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onRecover();
                }
            }
        });

        Button dismissButton = (Button) root.findViewById(R.id.dismissButton);
        int dismissedButton = getArguments().getInt(DISMISS_BUTTON, 0);
        // A label id of 0 hides the dismiss button and leaves it without a click handler.
        if (dismissedButton == 0) {
            dismissButton.setVisibility(View.GONE);
        } else {
            dismissButton.setText(dismissedButton);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onDismissClicked();
                    }
                }
            });
        }

        // Content
        View recoverySetupView = root.findViewById(R.id.recoverySetup);
        TextView recoverySummary = (TextView) root.findViewById(R.id.recoverySummary);

        // In migrate mode the setup view is hidden, the summary comes from the processed template,
        // and both button labels are replaced, including the dismiss label set above. Otherwise
        // the stored message and the setup label are used.
        if (MigrationHelper.isMigrateAvailable()) {
            recoverySetupView.setVisibility(View.GONE);
            String rawMigrateText = AppResources.getString(R.string.IBKEY_MIGRATE_TEXT);
            recoverySummary.setText(TextTemplates.processTemplate(rawMigrateText));
            recoverButton.setText(R.string.IBKEY_MIGRATE_AUTOMATICALLY);
            dismissButton.setText(R.string.IBKEY_MIGRATE_LATER);
        } else {
            recoverySetupView.setVisibility(View.VISIBLE);
            recoverySummary.setText(getArguments().getInt(MESSAGE));
            recoverButton.setText(R.string.IBKEY_RECOVER_SETUP);
        }
        return root;
    }

    private void showAuthTakeoverWarningIfNeeded(TextView recoverySummary) {
        String installedMergedAppName = installedMergedAppName(getActivity());
        // If no other merged app is found, the summary is left unchanged.
        if (installedMergedAppName != null) {
            recoverySummary.setText(AppResources.getFormattedString(R.string.IBKEY_RECOVERY_LOCAL_INSTALL_WARNING, installedMergedAppName, "Acme Authenticator",
                    AppResources.getString(R.string.SERVICES), AppResources.getString(R.string.LOGIN),
                    AppResources.getString(R.string.AUTHENTICATE), AppResources.getString(R.string.ADD_USER)));
            recoverySummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return name of another installed merged ATWS flavor if any or null otherwise.
     */
    private static String installedMergedAppName(Context context) {
        // Finds the first listed package that is installed, has a version of at least
        // FIRST_MERGED_ATWS_VERSION, and is not this app.
        PackageManager packageManager = context.getPackageManager();
        String selfPackageName = context.getPackageName();
        String selfAppName = context.getApplicationInfo().loadLabel(packageManager).toString();
        for (String flavorPackageName : ATWS_FLAVORS_PACKAGE_NAMES) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(flavorPackageName, 0);
                // For example, an installed package with versionCode 944 is skipped, while one
                // with 945 is considered.
                if (packageInfo.versionCode >= FIRST_MERGED_ATWS_VERSION) {
                    String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    // Only other apps are of interest (compared by package name and by app name)
                    if (!selfPackageName.equalsIgnoreCase(flavorPackageName) &&
                            !selfAppName.equalsIgnoreCase(appName)) {
                        return appName;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // Reached when none of the listed packages qualifies.
        return null;
    }

    interface OnRecoveryListener {
        void onRecover();
        void onDismissClicked();
    }
}
