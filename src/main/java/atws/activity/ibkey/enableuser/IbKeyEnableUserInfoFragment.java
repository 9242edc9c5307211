/*
 * Shows one information screen of the enable-user flow. createBundle stores an image and a message
 * resource id in the arguments, and the message is rendered as preprocessed HTML when the view is
 * built. The continue button calls a listener that the host sets through a field read at click
 * time, so it may be attached before or after the view exists.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyEnableUserInfoFragment extends IbKeyBaseFragment {
    private OnContinueListener m_listener;
    /**
     * Bundle key for the message resource id; createBundle writes it and onCreateViewGuarded reads
     * it back.
     */
    private static final String PRIMARY_TEXT = "primaryText";

    public void setOnIbKeyEnableUserInfoFragmentListener(OnContinueListener listener) {
        m_listener = listener;
    }

    /**
     * Adds the message id to the base bundle that holds the image id; the result must be set as
     * the fragment's arguments, because onCreateViewGuarded reads getArguments without a null
     * check.
     */
    public static Bundle createBundle(int imageResId, int primaryTextResId) {
        Bundle args = createBundle(imageResId);
        args.putInt(PRIMARY_TEXT, primaryTextResId);
        return args;
    }

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_enable_user_info_fragment, container, false);
        View continueButton = root.findViewById(R.id.continue_btn);
        TextView primaryText = (TextView) root.findViewById(R.id.info_text_1);

        // Content
        Bundle arguments = getArguments();
        // A missing key yields 0, which is passed on to preprocessHtmlAndSetText unchanged.
        int primaryTextResId = arguments.getInt(PRIMARY_TEXT, 0);
        preprocessHtmlAndSetText(primaryText, primaryTextResId);

        // Button listeners
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no listener attached does nothing.
                if (m_listener != null) {
                    m_listener.onContinue();
                }
            }
        });

        return root;
    }

    @Override protected int getLinkColorAttr() {
        // In streamline mode links take the primary text colour attribute; otherwise the base
        // class choice stands.
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity()) ? R.attr.primary_text : super.getLinkColorAttr();
    }

    interface OnContinueListener {
        void onContinue();
    }
}
