// Stand-in for android.support.v7.preference.PreferenceCategory (com.android.support:preference-v7, not served by
// Maven Central), which the project's preference XML names: a titled section of the list that is not clicked.
package android.support.v7.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    View onCreateItemView(ViewGroup parent) {
        Context context = parent.getContext();
        // The title view is built here in code with a fixed size, bold face and padding, where the
        // library inflates the category layout that the theme names.
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = dp(context, 16);
        title.setPadding(padding, dp(context, 16), padding, dp(context, 8));
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TypedValue accent = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            title.setTextColor(accent.data);
        }
        return title;
    }
}
