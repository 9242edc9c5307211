/*
 * Minimal host access for order parameter rows: an account listener, view lookup, the activity and
 * the container.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

public interface ViewHost {
    void setListener(Account account);

    View findViewById(int id);

    Activity getActivity();

    ViewGroup getContainer();
}
