/*
 * Handles the options menu and an optional settings button for a PDF screen. The button and the
 * config menu item both open PdfSettingsActivity; the other items open the about links screen or
 * the intro.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.control.Control;
import atws.activity.links.AboutLinksActivity;
import atws.app.R;

public class PdfMenuHandler {
    private final Activity activity;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openConfig();
        }
    };

    PdfMenuHandler(Activity activity, int settingsButtonId) {
        this.activity = activity;
        View btn = this.activity.findViewById(settingsButtonId);
        // Layouts without a view of the given id simply get no click handler.
        if (btn != null)
            btn.setOnClickListener(clickListener);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.config:
            openConfig();
            return true;
        case R.id.about:
            Intent intent = new Intent(activity, AboutLinksActivity.class);
            activity.startActivity(intent);
            return true;
        case R.id.quick_start:
            PdfContractActivity.showPdfIntro(activity);
            return true;
        default:
            // Returning false leaves items this handler does not recognise to the activity.
            return false;
        }
    }

    public boolean inflateMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.pdf_contract_standalone_menu, menu);
        return true;
    }

    public boolean prepareMenu(Menu menu) {
        // Relies on inflateMenu having added the about item. Outside debug builds the item is
        // hidden.
        if (!Control.isDebugBuild())
            menu.findItem(R.id.about).setVisible(false);
        return true;
    }

    protected void openConfig() {
        Intent intent = new Intent(activity, PdfSettingsActivity.class);
        activity.startActivity(intent);
    }

}
