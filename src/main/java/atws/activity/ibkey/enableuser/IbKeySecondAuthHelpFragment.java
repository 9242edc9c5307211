/*
 * Fills two help paragraphs from string resources, each formatted with one placeholder argument;
 * the fragment keeps no state and calls no listener.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;

public class IbKeySecondAuthHelpFragment extends IbKeyBaseFragment {

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_second_auth_help_fragment, container, false);

        TextView help1 = (TextView) root.findViewById(R.id.help);
        // The view id help holds the first paragraph and help1 holds the second.
        help1.setText(AppResources.getFormattedString(R.string.IB_KEY_CAN_ONLY_BE_ENABLED_ON_ONE_DEVICE, "${keyApp}"));

        TextView help2 = (TextView) root.findViewById(R.id.help1);
        help2.setText(AppResources.getFormattedString(R.string.IB_KEY_SECOND_AUTH_HELP1, "${mobileTws}"));

        return root;
    }

}
