package atws.activity.scanners;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The user opens the scanners from the navigation menu, sees the server's scanners, and opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class ScannerJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void scannerListShowsTheServersScanners() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.openMenu();
        NavigationView nav = (NavigationView) run.current().findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(4).getItemId(), 0);
        ScannersListActivity list = run.waitForScreen(ScannersListActivity.class, 20);
        TextView row = run.waitFor(() -> find(list.getWindow().getDecorView(), "Highest Price - US Stocks"), 20);
        ListView rows = (ListView) row.getParent().getParent();
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        Activity scanner = run.waitForScreen(ScannerActivity.class, 20);
        assertTrue(AppRun.texts(scanner.getWindow().getDecorView()).contains("Highest Price - US Stocks"));
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
