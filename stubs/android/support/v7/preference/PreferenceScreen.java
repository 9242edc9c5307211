// Stand-in for android.support.v7.preference.PreferenceScreen (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: the root of a preference hierarchy.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
