/*
 * Contract a screen implements so alert code can reach its activity, intent and views, its
 * selected price and percent, caption, price rules, navigation drawer and subscription.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.control.FormattedPrice;

public interface AlertView {
    Activity getActivity();

    void setCaption(String caption);

    FormattedPrice getSelectedPrice();

    int getSelectedPercent();

    Intent getIntent();

    void discardAndFinish();

    <T extends View> T findViewById(int id);

    ComboLegView getTheSubscription();

    void processPriceRules();

    void enableNavigationDrawer(boolean enable);
}
