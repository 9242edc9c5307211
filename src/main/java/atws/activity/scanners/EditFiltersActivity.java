/*
 * Edits scanner filters by handing almost all work to one EditScannerLogic. Creation wires the
 * layout, the toolbar back button and the save and discard buttons to that logic, and dialogs, key
 * presses and saved state also go to it. In return the activity acts as the logic's host: it sets
 * the window caption, builds a three-dot config menu with a single Save and exit action, and
 * returns itself as the Activity. m_logic is only created in onCreateGuarded, so every other
 * callback relies on that having run first.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.SaveDiscardButtons;
import atws.app.R;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.scanner.EditScannerLogic;
import atws.shared.activity.scanner.ScannerEditHost;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.List;

public class EditFiltersActivity extends BaseActivity implements PageConfigHost, ScannerEditHost {

    private EditScannerLogic m_logic;

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected boolean showNavMenu()    {
        return false;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Asks for the soft keyboard to stay hidden when the window gains focus. This is set
        // before the layout is installed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView( R.layout.scanner_edit );

        m_logic = new EditScannerLogic();
        // init gets the decor view after setContentView, so the scanner_edit views are already
        // inside it.
        m_logic.init(this, getWindow().getDecorView());
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logic first gets the chance to consume this tap as if it were the back key.
                // The activity only goes back when the logic returns false.
                if (!m_logic.handleKeyDown(KeyEvent.KEYCODE_BACK, null)) {
                    onBackPressed();
                }
            }
        });
        // The first runnable calls saveEdit and the second calls cancelEdit, which ties the
        // layout's save and discard buttons to the edit logic.
        new SaveDiscardButtons(contentView(), null, new Runnable() {
            @Override
            public void run() {
                m_logic.saveEdit();
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                m_logic.cancelEdit();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids the logic does not build return null and fall through to the base activity.
        Dialog result = m_logic.createDialog(id);
        if (result != null) {
            return result;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the logic consumes return true at once; all other keys get the default handling.
        boolean result = m_logic.handleKeyDown(keyCode, event);
        if (!result) {
            return super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring and saving state go only to the logic. The base class versions of these
        // methods are not called here.
        m_logic.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.saveState(outState);
    }

    @Override
    public void setWindowCaption(int descriptionId) {
        String caption = getResources().getString(descriptionId);
        getTwsToolbar().setTitleText(caption);
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> retVal = new ArrayList<>();

        // Same save path as the save button, so the menu item and the button behave alike.
        Runnable saveEditRef = new Runnable() {
            public void run() {
                m_logic.saveEdit();
            }
        };
        retVal.add(new PageConfigItem(
                AppResources.getString(R.string.SAVE_AND_EXIT),
                PageConfigItem.ItemType.ACTION,
                saveEditRef,
                null,
                "SaveAndExit"));

        return retVal;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
