/*
 * Shows the web-driven homepage and switches to the portfolio screen when the homepage stops being
 * allowed. isHomePageAllowed combines a feature flag, a registered homepage web app and a non-demo
 * build. Listeners for feature changes and web app descriptor changes are active between resume
 * and pause and recheck this condition. The configure screen inside the web app is tracked through
 * the homepage subscription found in SubscriptionManager. While that screen is open, back and the
 * navigation button close it instead of doing their normal action, and the menu hides the
 * customize entry.
 */
package atws.activity.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.core.AppLog;

import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStore;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import app.control.Control;
import app.control.AllowedFeatures;
import app.control.FeaturesListener;

import text.TextTemplates;

public class HomepageActivity extends WebDrivenFragmentActivity implements PageConfigHost {
    /**
     * Reacts only when the feature set actually changed. isActive always reports true.
     */
    private FeaturesListener m_featureListener = new FeaturesListener() {
        @Override
        public void onFeaturesChanged(final AllowedFeatures features, final boolean changed) {
            if (changed && !isHomePageAllowed()) {
                finishAndOpenPortfolio();
            }
        }

        @Override
        public boolean isActive() {
            return true;
        }
    };

    private Runnable m_webAppDescriptorListener = new Runnable() {
        @Override
    public void run() {
            // Posts the check to the UI thread, where the activity is finished and the portfolio
            // is started.
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                             if (!isHomePageAllowed()) {
                               finishAndOpenPortfolio();
                            }
                        }
                    });
       }
    };

    public static boolean isHomePageAllowed() {
        // All three must hold: the homepage feature is allowed, a HOMEPAGE web app descriptor
        // exists, and the build is not a demo build.
        return Control.getInstance().stopAuth().homepageAllowed() && RestWebAppDescriptor.byType(WebAppType.HOMEPAGE) != null && ! Control.isDemoBuild() ;
    }

   @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Demo builds set the title from the companyName template.
        if(Control.isDemoBuild())
            setTitle(TextTemplates.fillTemplate("${companyName}"));

        // Records that the homepage was shown. This is skipped when no user storage instance
        // exists.
        PersistentStore p = UserPersistentStorage.getInstance();
        if ( p != null )
            p.setShownHomePage( true);
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment f = new HomepageFragment<>();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean isNavigationRoot() {
        // The activity is the navigation root only when opened from the navigation menu and no
        // configure screen is open.
        return fromNavMenu() && !isWebAppConfigurationScreenOpened();
    }

    @Override
    public void onNavMenuClick(View v) {
        // While the configure screen is open, the navigation button closes it instead.
        if (isNavigationRoot()) {
            super.onNavMenuClick(v);
        } else {
            webAppConfigureScreen(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back also closes an open configure screen before it leaves the activity.
        if (isNavigationRoot()) {
            super.onBackPressed();
        } else {
            webAppConfigureScreen(false);
        }
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_privacy_3dot_logo;
    }

    @Override
    protected boolean isTransparent() {
        return true;                              // make title transparent
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<?>> list = new ArrayList<>();
        
        ActivityHelper.addPrivacyModeAction(this, list);
                
        // The customize action is offered only when the feature allows it and no configure screen
        // is open. A missing subscription counts as closed.
        if (Control.getInstance().stopAuth().homepageConfigAllowed()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    webAppConfigureScreen(true);
                }
            };

            HomepageSubscription s = homepageSubscription();
            if (s == null || !s.isConfigureScreenOpened()) {
                final String title = AppResources.getString(R.string.CUSTOMIZE_PAGE);
                list.add(new PageConfigItem<>(title, PageConfigItem.ItemType.ACTION, r, null, "HomepageSettings"));
            }
        }

        return list;
    }

    private boolean isWebAppConfigurationScreenOpened() {
        HomepageSubscription s = homepageSubscription();
        return s != null && s.isConfigureScreenOpened();
    }

    private void webAppConfigureScreen(boolean open) {
        // Sends the open or close request to the web app and then updates toolbar navigation. With
        // no homepage subscription registered it only logs.
        HomepageSubscription s = homepageSubscription();
        if (s != null) {
            s.setConfigureScreenOpened(open);
            onWebAppScreenChanged();
        } else {
            AppLog.logAlert("HomepageActivity. Can't send configure message to webapp. Subscription is not found");
        }
    }

    private HomepageSubscription homepageSubscription() {
        BaseSubscription<?> s = SubscriptionManager.getSubscription(SubscriptionManager.homepageKey);
        // Returns null when the key maps to nothing or to another subscription type.
        if (s instanceof HomepageSubscription) {
            return (HomepageSubscription) s;
        }
        return null;
    }

    protected void onWebAppScreenChanged() {
        // Switches the toolbar between root and back navigation according to the current state.
        boolean isRoot = isNavigationRoot();
        UiUtils.setToolbarNavigation(getTwsToolbar(), isRoot);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Listeners are added here and removed in onPause, so they act only while the activity is
        // in the foreground.
        Control.getInstance().stopAuth().addListener(m_featureListener);
        RestWebAppDescriptor.addChangeListener( m_webAppDescriptorListener);
    }

    @Override
    protected void onPause() {
        Control.getInstance().stopAuth().removeListener(m_featureListener);
        RestWebAppDescriptor.removeChangeListener( m_webAppDescriptorListener);

        super.onPause();
    }

    private void finishAndOpenPortfolio() {
        finish();
        // Picks the partitioned portfolio when that feature is on, and marks the intent as opened
        // from the navigation menu.
        final Class<?> clazz = Control.getInstance().stopAuth().partitionedPortfolio() ? PartitionedPortfolioActivity.class : PortfolioActivity.class;
        Intent intent = new Intent(this, clazz);
        intent.putExtra("from_nav_menu", true);
        startActivity(intent);
    }
}
