package atws.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import atws.app.LoginSubscription;

/**
 * Welcome screen that the nav menu's services button opens: it leads on to the application's
 * start screen and closes, as StartupActivity does. The flags travel with the start screen's intent.
 */
public class WelcomeActivity extends AppCompatActivity {
    private static final String FIRST_START = "atws.welcome.first_start";
    private static final String FROM_NAV_MENU = "atws.welcome.from_nav_menu";

    public static Intent createStartIntent(Context context, boolean firstStart, boolean fromNavMenu) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra(FIRST_START, firstStart);
        intent.putExtra(FROM_NAV_MENU, fromNavMenu);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoginSubscription.onRetry());
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
