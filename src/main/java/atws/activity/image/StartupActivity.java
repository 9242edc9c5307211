package atws.activity.image;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.core.AppLog;

import atws.app.LoginSubscription;
import atws.shared.activity.launcher.DemoAutoLoginHelper;

/**
 * First screen after LauncherActivity: it opens the application's start screen (the login screen,
 * or the probability lab's screen in that build) and closes.
 */
public class StartupActivity extends AppCompatActivity {
    private static boolean s_started;

    /**
     * True once a StartupActivity was created in this process.
     */
    public static boolean isStarted() {
        return s_started;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_started = true;
        AppLog.logWithFlag("StartupActivity.onCreate() savedInstanceState=" + savedInstanceState, true);
        Intent intent = new Intent(this, LoginSubscription.onRetry());
        DemoAutoLoginHelper.addDemoAutoLoginExtra(this, intent);
        startActivity(intent);
        finish();
    }
}
