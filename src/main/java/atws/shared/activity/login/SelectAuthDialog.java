/*
 * Shows a dialog listing second-factor tokens taken from the arguments bundle, docked to the
 * bottom of the screen. When read-only mode is enabled, it adds an AuthToken.EMPTY row for
 * entering read-only. The listener supplies the context and receives exactly one outcome: onSkip
 * for the EMPTY row, onTokenSelected for a token, or onCancelled when the dialog is cancelled.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DrawableIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.StyleIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.app.SafeAlertDialog;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;

import com.ib.auth.AuthToken;

import java.util.ArrayList;
import java.util.List;

public class SelectAuthDialog extends SafeAlertDialog {

    private final SelectAuthDialogListener listener;

    private final TokenListAdapter adapter;

    /**
     * args must hold a serializable token list under "atws.auth.second_factor.list". The list is
     * copied, so adding EMPTY does not change the bundle's list.
     */
    public SelectAuthDialog(final SelectAuthDialogListener _listener, Bundle args) {
        super(_listener.getContext2());
        listener = _listener;
        final LayoutInflater inflater = getLayoutInflater();
        final View viewContent = inflater.inflate(LayoutIds.auth_2nd_factor_popup_content, null);
        setView(viewContent);
        View customTitleView = inflater.inflate(LayoutIds.app_compat_dialog_title, null);
        setCustomTitle(customTitleView);
        TextView tv = (TextView) customTitleView.findViewById(ViewIds.title);
        tv.setText(StringIds.TWO_FACTOR_AUTHENTICATION);
        TextView subTitleTv = (TextView) customTitleView.findViewById(ViewIds.subtitle);
        subTitleTv.setText(StringIds.SELECT_SECOND_FACTOR_DEVICE_OR_SKIP);
        boolean lightTheme = UiUtils.isLightTheme();
        // In the light theme, the title and subtitle are recoloured with the theme's resolved
        // secondary text colour. Other themes keep the layout's colours.
        if (lightTheme) {
            int resolvedColor = UiUtils.resolveThemeColor(getContext(), ColorIds.secondary_text);
            tv.setTextColor(resolvedColor);
            subTitleTv.setTextColor(resolvedColor);
        }

        //noinspection unchecked
        final List<AuthToken> secondFactors = (List<AuthToken>) args.getSerializable("atws.auth.second_factor.list");
        AppLog.info("SelectAuthDialog openeing with:" + secondFactors);
        List<AuthToken> items = new ArrayList<AuthToken>(secondFactors);
        if (Providers.getAppFacade().getPreferences().isReadOnlyEnabled()) {
            // EMPTY is added as the last row.
            items.add(AuthToken.EMPTY);
        }
        adapter = new TokenListAdapter(inflater, items);
        final ListView listView = (ListView) viewContent.findViewById(ViewIds.select_2nd_auth_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both branches call the listener before dismissing. A plain dismiss does not fire
                // the cancel listener, so onCancelled never follows a pick.
                AuthToken token = adapter.getToken(position);
                if (AppLog.areEqual(token, AuthToken.EMPTY)) {
                    listener.onSkip();
                    dismiss();
                } else {
                    listener.onTokenSelected(token);
                    dismiss();
                }
            }
        });
        listView.setDivider(null);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelled();
            }
        });
    }

    @Override
    public void show() {
        // Window attributes are copied, then set to bottom-centre gravity and a slide-from-bottom
        // animation, all before super.show displays the dialog.
        Window window = getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());

        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wlp.windowAnimations = StyleIds.SlideFromBottomAnimation;
        window.setAttributes(wlp);

        super.show();
    }

    /**
     * Reuses convertView when one is given, and uses the row position as the item id.
     */
    private static class TokenListAdapter extends BaseAdapter {

        private final List<AuthToken> tokens;
        private final LayoutInflater inflater;

        private TokenListAdapter(LayoutInflater inflater, List<AuthToken> tokens) {
            this.tokens = tokens;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return tokens.size();
        }

        public AuthToken getToken(int location) {
            return tokens.get(location);
        }

        @Override
        public Object getItem(int position) {
            return getToken(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds.auth_2d_factor_popup_list_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(ViewIds.secondFactorTokenName);
            ImageView iconView = (ImageView) convertView.findViewById(ViewIds.secondFactorTokenIcon);
            AuthToken token = getToken(position);
            // The EMPTY token is shown as the read-only entry, with its localized label and a lock
            // icon in place of a token name.
            boolean readOnly = AppLog.areEqual(token, AuthToken.EMPTY);
            name.setText(readOnly ?  AppResources.getString(StringIds.ENTER_READ_ONLY) : token.getDisplayName());
            iconView.setImageResource(readOnly ? DrawableIds.lock_ssl_01 : DrawableIds.auth_token);
            return convertView;
        }
    }

    public interface SelectAuthDialogListener {

        Context getContext2();

        void onSkip();

        void onTokenSelected(AuthToken token);

        void onCancelled();
    }
}
