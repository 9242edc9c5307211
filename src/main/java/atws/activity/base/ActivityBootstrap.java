package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.view.View;

import app.core.AppLog;

import atws.activity.debug.DebugActivity;
import atws.shared.persistent.ApplicationSettings;

import java.util.List;

/**
 * The private hot keys of the screens: a key typed on a screen (with debug keys on), the fifth
 * click on a screen's view, or the manager's list run a hot key's action on the screen.
 */
public class ActivityBootstrap {
    private static ActivityBootstrap s_instance;

    private final HotKeyManager m_hotKeys = new HotKeyManager();

    private ActivityBootstrap() {
        m_hotKeys.add(new HotKey("D", true, new HotKeyManager.HotKeyHandler() {
            @Override
            public void handle(Activity activity) {
                activity.startActivity(new Intent(activity, DebugActivity.class));
            }
        }, "Debug screen"));
        m_hotKeys.add(new HotKey("O", true, new HotKeyManager.HotKeyHandler() {
            @Override
            public void handle(Activity activity) {
                BaseActivity.showBackdoorScreen(activity);
            }
        }, "Login options"));
    }

    public static synchronized ActivityBootstrap getInstance() {
        if (s_instance == null) {
            s_instance = new ActivityBootstrap();
        }
        return s_instance;
    }

    /**
     * Sets the hot keys up for screens that start before the application's screens did.
     */
    public static void ensureInitialized() {
        getInstance();
    }

    /**
     * Runs the hot key of the typed character; only while debug keys are on.
     */
    public void handleKey(char key, Activity activity) {
        if (!ApplicationSettings.instance.isDebugKeys()) {
            return;
        }
        HotKey hotKey = m_hotKeys.find(String.valueOf(Character.toUpperCase(key)));
        if (hotKey != null) {
            hotKey.invoke(activity);
        }
    }

    /**
     * Every fifth click on the screen's fifth click view, when it has one, calls its onFifthClick.
     */
    public static void installHotKeys(final BaseActivity activity) {
        getInstance();
        View view = activity.installFifthClick() ? activity.fifthClickView() : null;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                private int m_clicks;

                @Override
                public void onClick(View v) {
                    if (++m_clicks % 5 == 0) {
                        activity.onFifthClick();
                    }
                }
            });
        }
    }

    public static void handleHotKey(BaseActivity activity) {
        openPrivateHotKeyManager(activity);
    }

    /**
     * Shows the hot keys; the one picked runs on the activity.
     */
    public static void openPrivateHotKeyManager(final Activity activity) {
        final List<HotKey> keys = getInstance().m_hotKeys.keys();
        String[] labels = new String[keys.size()];
        for (int i = 0; i < labels.length; i++) {
            HotKey key = keys.get(i);
            labels[i] = key.getKey() + (key.getDescription() != null ? " - " + key.getDescription() : "");
        }
        AppLog.logWithFlag("Private hot key manager opened on " + activity.getClass().getSimpleName(), true);
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        keys.get(which).invoke(activity);
                    }
                })
                .show();
    }

    /**
     * A click on the preference opens the hot key manager.
     */
    public static void bindHotKey(Preference preference, final Activity activity) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openPrivateHotKeyManager(activity);
                return true;
            }
        });
    }
}
