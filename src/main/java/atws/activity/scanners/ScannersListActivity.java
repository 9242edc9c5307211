/*
 * Lists the user's scanners through a ScannerListController. The controller owns the list,
 * adapter, model, subscription and dialogs, while this activity supplies menus and lifecycle
 * hooks. Whether the screen was opened from the navigation menu decides four things: whether it is
 * a navigation root, whether it is transparent, which title layout it uses and what the navigation
 * button does. A scanner can be removed from the long-press context menu or from the three-dot
 * config menu. Manage scanners opens ScannerListEditActivity for a result that the controller
 * handles.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.table.Row;

import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.activity.base.NavigationRoot;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.scanner.ScannerItem;
import atws.shared.activity.scanner.ScannerListController;
import atws.shared.activity.scanner.ScannersListHost;
import atws.shared.activity.scanner.ScannerSubscription;
import atws.shared.activity.scanner.ScannerTable2;
import atws.shared.localization.AppResources;
import atws.shared.util.RequestCodes;

import java.util.ArrayList;
import java.util.List;

public class ScannersListActivity extends BaseActivity<ScannersListSubscription> implements NavigationRoot, ActivityMarker, ContentHost, PageConfigHost, ScannersListHost {

    private ScannerListController m_logic;

    @Override
    public boolean isNavigationRoot() {
        // When opened from the navigation menu this is a root screen. Otherwise it is transparent,
        // uses a title with back and search, and its navigation button acts as back.
        return fromNavMenu();
    }

    @Override
    protected boolean isTransparent() {
        return !fromNavMenu();
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return fromNavMenu() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public void onNavMenuClick(View v) {
        if (fromNavMenu()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView( R.layout.scanners_list );
        getTwsToolbar().setTitleText(AppResources.getString(R.string.SCANNERS));

        m_logic = new ScannerListController();
        // The controller is set up after setContentView, so the scanners_list views are inside the
        // decor view it receives.
        m_logic.initialize(this, getWindow().getDecorView());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.scannersListKey;
    }

    @Override
    public ScannerSubscription createScannersListSubscription(ScannerTable2 table) {
        // Every list subscription made here uses scannersListKey.
        return new ScannersListSubscription(table, createSubscriptionKey());
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // Cancelled results, and results with no intent, are dropped before the controller sees
        // them.
        if( resultCode != Activity.RESULT_OK || intent == null ) {
            return;
        }
        m_logic.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu( menu, view, menuInfo );
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The remove option is only inflated for a row that is not selected and whose scanner is
        // not selectable. Otherwise the menu keeps only what super added.
        ScannerItem selected = (ScannerItem) m_logic.getAdapter().getRows2().get(cmi.position);
        if (!selected.isSelected() && !selected.getScanner().isSelectable()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate( R.menu.scanners_list_context_menu, menu );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        switch( menuItem.getItemId()) {
            case R.id.remove_scanner:
                // The position comes from the long-pressed row, not from the list's selected
                // position.
                m_logic.requestRemove(menuInfo.position);
                return true;
            default:
                return super.onContextItemSelected( menuItem );
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids the controller does not know return null and fall back to the base activity.
        Dialog result = m_logic.createDialog(id);
        if (result != null) {
            return result;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Only dialog 82, and only when it is a ConfigDialog, gets its options adjusted. Any other
        // dialog stays as the base prepared it.
        if (id != 82 || !(dialog instanceof ConfigDialog)) {
            return;
        }

        // A negative position means the list has nothing selected. It leaves scannerItem null,
        // which turns the Remove flag false.
        final int position = m_logic.getListView().getSelectedItemPosition();
        Row scannerItem = null;
        if( position >= 0 )     {
            scannerItem = m_logic.getAdapter().getRows2().getRow( position );
        }
        ConfigDialog configDialog = (ConfigDialog) dialog;

        List<Pair> additional = new ArrayList<>();
        // Each label is paired with a flag. The Remove flag is true only for a row at the selected
        // position that is not itself selected. The Manage flag is true when the model holds at
        // least one item.
        additional.add(new Pair<String, Boolean>(AppResources.getString(R.string.REMOVE_SCANNER), scannerItem != null && !scannerItem.isSelected()));
        additional.add(new Pair<String, Boolean>(AppResources.getString(R.string.MANAGE_SCANNERS), !(m_logic.getModel().getItems().size() <= 0)));
        configDialog.setOptions(additional);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // Saving goes only to the controller. On restore, the base restore runs before the
        // controller's restore.
        m_logic.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_logic.restoreState(savedInstanceState);
    }

    @Override
    protected BaseSubscription getSubscription() {
        return (ScannersListSubscription) m_logic.getSubscription();
    }

    /**
     * unbindTable and bindTable do nothing except pause and resume the controller's list.
     */
    public void unbindTable() {
        m_logic.pauseList();
    }

    public void bindTable() {
        m_logic.resumeList();
    }


    @Override
    public List<PageConfigItem<?>> configItemsList() {
        List<PageConfigItem<?>> retVal = new ArrayList<>();
        Runnable createItem = new Runnable() {
            public void run() {
                m_logic.addScanner();
            }
        };
        retVal.add(new PageConfigItem(
                AppResources.getString(R.string.CREATE_SCANNER),
                 PageConfigItem.ItemType.ACTION,
                createItem, null, "CreateScanner"));


        Runnable manageScn = new Runnable() {
            public void run() {
                // Opens the edit screen with MANAGE_SCANNERS. Its result comes back through
                // onActivityResultGuarded.
                Intent intent = new Intent(ScannersListActivity.this, ScannerListEditActivity.class);
                startActivityForResult(intent, RequestCodes.MANAGE_SCANNERS);
            }
        };
        retVal.add(new PageConfigItem(
                AppResources.getString(R.string.MANAGE_SCANNERS),
                PageConfigItem.ItemType.ACTION,
                manageScn, null,
                "ManageScanner"));


        Runnable removeScanner = new Runnable() {
            public void run() {
                // Removes the scanner at the list's selected position, the same position
                // onPrepareDialog uses for the Remove flag.
                m_logic.requestRemove(m_logic.getListView().getSelectedItemPosition());
            }
        };
        retVal.add(new PageConfigItem(
                AppResources.getString(R.string.REMOVE_SCANNER),
                PageConfigItem.ItemType.ACTION,
                removeScanner,
                null,
                "RemoveScanner"));

        return retVal;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
