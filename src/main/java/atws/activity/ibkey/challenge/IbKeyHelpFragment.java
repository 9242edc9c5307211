/*
 * Shows the IB Key help text: a string resource is expanded as a template, run through
 * preprocessHtml, and rendered as HTML into one TextView. A list tag handler is given to the HTML
 * parser, and the link movement method makes links in the text clickable.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.ListTagHandler;
import text.TextTemplates;

public class IbKeyHelpFragment extends IbKeyBaseFragment {
    /**
     * No setup is needed before the view is created.
     */
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = inflater.inflate(R.layout.ibkey_help_fragment, container, false);

        TextView contentTextView = (TextView) retVal.findViewById(R.id.contentTextView);
        String textWithIcons = preprocessHtml(TextTemplates.expand(AppResources.getString(R.string.IBKEY_HELP_DESCRIPTION)));
        // No image getter is passed; the tag handler takes care of list tags.
        CharSequence text = Html.fromHtml(textWithIcons, null, ListTagHandler.forActivity(getActivity()));

        contentTextView.setText(text);
        // Without a movement method, links in the rendered HTML would show but not respond to
        // taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return retVal;
    }
}
