package atws.activity.ibkey.debitcard;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * The key's banking screen: the debit cards, with the entries to direct debit and check deposit (PreAuthCardController).
 */
public class IbKeyCardActivity extends IbKeyActivity<PreAuthCardController> {

    @Override
    protected PreAuthCardController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new PreAuthCardController(savedInstanceState, activity, containerId);
    }
}
