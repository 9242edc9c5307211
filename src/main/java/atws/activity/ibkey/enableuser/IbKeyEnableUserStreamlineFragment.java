/*
 * Offers to migrate the key to this device. The title, details, HTML warning and button label are
 * all formatted from string resources, and a tap on the button calls the listener set through
 * setFragmentListener. After resume the host's toolbar background is made transparent, and the
 * fragment reports an empty title.
 */
package atws.activity.ibkey.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;

public class IbKeyEnableUserStreamlineFragment extends IbKeyBaseFragment {
    private OnMigrateListener m_listener;

    public void setFragmentListener(OnMigrateListener listener) {
        m_listener = listener;
    }

    @Override protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_enable_user_streamline_fragment, container, false);

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(AppResources.getFormattedString(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));

        TextView detailsTextView = (TextView) root.findViewById(R.id.details);
        detailsTextView.setText(AppResources.getFormattedString(R.string.IBKEY_MIGRATE_TO_DEVICE_DETAILS, "${keyApp}"));

        TextView warningText = (TextView) root.findViewById(R.id.warning_text);
        // Only the warning is passed through Html.fromHtml, so only its resource text is parsed as
        // markup.
        warningText.setText(Html.fromHtml(AppResources.getFormattedString(R.string.IBKEY_MIGRATE_TO_DEVICE_WARNING, "${keyApp}")));

        Button continueButton = (Button) root.findViewById(R.id.continue_btn);
        continueButton.setText(AppResources.getFormattedString(R.string.MIGRATE_IBKEY, "${keyApp}"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A tap before a listener is set is ignored.
                if (m_listener != null) {
                    m_listener.onMigrate();
                }
            }
        });

        return root;
    }


    @Override protected void onPostResumeGuarded() {
        // The toolbar colour is set after the base post-resume step, and the cast requires the
        // host to be a BaseActivity.
        super.onPostResumeGuarded();
        ((BaseActivity) getActivity()).getTwsToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override protected CharSequence getTitleText() {
        return "";
    }

    interface OnMigrateListener {
        void onMigrate();
    }
}
