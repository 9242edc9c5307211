/*
 * Transparent base activity for contract selection that owns a ContractSelectController as its
 * subscription. The subscription is keyed by the class name plus an optional counter from the
 * launching intent. The controller is looked up or created on first request and reused afterwards,
 * and messages are shown as long toasts on the UI thread.
 */
package atws.activity.selectcontract;

import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

public abstract class AbstractContractSelectActivity extends BaseActivity {

    private ContractSelectController m_subscription;

    public static BaseSubscription.SubscriptionKey createSubsKey(int counter) {
        String key = AbstractContractSelectActivity.class.getName();
        // A counter of -1, the default when the intent lacks the atws.intent.counter extra, gives
        // a key with the class name only; any other value, such as 3, adds the counter to the key.
        return counter == -1 ? new BaseSubscription.SubscriptionKey(key) : new BaseSubscription.SubscriptionKey(key, counter);
    }


    ContractSelectController subscription() {
        return m_subscription;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return createSubsKey(getIntent().getIntExtra("atws.intent.counter", -1));
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // An existing subscription under this activity's key is reused; a new controller is
        // created only when none is found.
        if(m_subscription == null) {
            BaseSubscription<?> subs = locateSubscription();
            if(subs != null) {
                m_subscription = (ContractSelectController) subs;
            } else {
                m_subscription = new ContractSelectController(createSubscriptionKey());
            }
        }

        return m_subscription;
    }

    void showMessage(final String msg) {
        // Posting to the UI thread lets callers on other threads show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AbstractContractSelectActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    abstract void makeSnackbar(String msg);
}
