package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.localization.AppResources;

/**
 * Shows a PIN entry screen whose title and action button texts are string resource ids passed in
 * the fragment arguments, using the card disable PIN layout.
 */
public class IbKeySimplePinFragment extends IbKeyBasePinFragment<IbKeyBasePinFragment.PinListener> {

    private static final String TITLE = "IbKeySimplePinFragment.title";
    private static final String ACTION = "IbKeySimplePinFragment.action";

    /**
     * A zero id is not stored; getInt then returns 0 for that key when the view is created.
     */
    public static Bundle createBundle(int requestId, int title, int action) {
        Bundle bundle = createBundle(requestId);
        if (title != 0) {
            bundle.putInt(TITLE, title);
        }
        if (action != 0) {
            bundle.putInt(ACTION, action);
        }
        return bundle;
    }

    /**
     * Uses request id 0, so a controller that switches on request ids sees 0.
     */
    public static IbKeySimplePinFragment createFragment(int titleId, int actionId) {
        return createFragment(0, titleId, actionId);
    }

    public static IbKeySimplePinFragment createFragment(int requestId, int titleId, int actionId) {
        IbKeySimplePinFragment fragment = new IbKeySimplePinFragment();
        fragment.setArguments(createBundle(requestId, titleId, actionId));
        return fragment;
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.ibkey_card_disable_pin_fragment;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.disable_btn;
    }

    @Override
    protected void onCreateViewGuardedInt(View view) {
        TextView title = (TextView) view.findViewById(R.id.title);
        // The title string is formatted with "${keyApp}" as its argument.
        title.setText(AppResources.getFormattedString(getArguments().getInt(TITLE), "${keyApp}"));
        m_actionButton.setText(getArguments().getInt(ACTION));
    }
}
