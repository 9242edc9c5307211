/*
 * Gives login code access to its screen: activity, view lookup, dialogs, background tint, the
 * full-access flag and the paid-login click with tokens.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.connection.auth2.LoadedTokenDataList;

public interface LoginView {

    Activity getActivity();

    boolean isFullAccessLogin();

    <T extends View> T findViewById(int resId);

    boolean showDialog(int id, Bundle bundle);

    void applyBackgroundColorFilter(boolean enableLightColorFilter);

    void onPaidLoginClick(View anchor, LoadedTokenDataList tokens);
}
