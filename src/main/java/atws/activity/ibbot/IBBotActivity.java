/*
 * Hosts the bot web app fragment and decides whether this screen is a navigation root. When it is
 * launched with a bot origin or the FYI start flag, it becomes a pushed screen: it uses the
 * back-style title layout, and the nav menu button goes back instead of opening the menu. The
 * intent extras are handed to the fragment as its arguments.
 */
package atws.activity.ibbot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.base.NavigationRoot;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.util.UiUtils;

import app.control.Control;

public class IBBotActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> implements NavigationRoot {

    private final static String HELP_URL = "https://www.tradingapp.example/bot";

    private boolean m_navigationRoot = true;

    @Override
    public boolean isNavigationRoot() {
        return m_navigationRoot;
    }

    @Override
    protected int customTitleLayoutId() {
        return m_navigationRoot ? R.layout.window_title_ibbot : R.layout.window_title_ibbot_back;
    }

    @Override
    public void onNavMenuClick(View v) {
        if (m_navigationRoot) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment result = new IBBotFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
        final Intent intent = getIntent();
        // This is decided before the superclass setup runs, so any title or navigation lookup made
        // during that setup sees the final value.
        if (AppLog.hasText(intent.getStringExtra("bot_origin")) || intent.getBooleanExtra("fyi_bot_start", false)) {
            m_navigationRoot = false;
        }

        super.onCreateGuarded(bundle);

        // Called after super.onCreateGuarded, so the toolbar lookup happens once the base setup
        // has run.
        initHelpButton();
    }

    private void initHelpButton() {
        View helpButton = getTwsToolbar().findViewById(R.id.help);
        // Demo builds hide the help button; otherwise tapping it opens the help page, and a toast
        // is shown if no browser can open it.
        if (Control.isDemoBuild()) {
            helpButton.setVisibility(View.GONE);
        } else {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UiUtils.openLinkOrSymbol(IBBotActivity.this, HELP_URL)) {
                        Toast.makeText(IBBotActivity.this, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
