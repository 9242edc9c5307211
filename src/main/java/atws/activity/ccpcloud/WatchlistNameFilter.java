/*
 * Input filter that limits a watchlist name by the length of its StringUtils.escapeUnicode form.
 * It builds the text as it would look after the edit, escapes it, and if the result is longer than
 * 160 characters it shows a toast and rejects the edit.
 */
package atws.activity.ccpcloud;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import app.core.StringUtils;

import atws.app.R;
import atws.shared.localization.AppResources;

public class WatchlistNameFilter implements InputFilter {

    private Context context;

    public WatchlistNameFilter(Context ctx) {
        this.context = ctx;
    }

    public CharSequence filter(CharSequence source,
                               int start,
                               int end,
                               Spanned dest,
                               int dstart,
                               int dend) {

        // Only the edited span of dest is replaced; for example, typing "b" at the end of "a"
        // gives "ab".
        String updated = new StringBuilder().append(dest.subSequence(0, dstart)).append(source).append(dest.subSequence(dend, dest.length())).toString();
        String escaped = StringUtils.escapeUnicode(updated);
        if (escaped.length() > 160) {
            Toast.makeText(context, AppResources.getString(R.string.WATCHLIST_NAME_TOO_LONG), Toast.LENGTH_SHORT).show();
            // An empty replacement drops the whole typed or pasted text instead of truncating it.
            return "";
        }
        // null will be returned in case we don't want to change the source
        return null;
    }
}
