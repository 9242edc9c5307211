/*
 * Shows the alert list in a table and hands layout, table, context menu, account selector and
 * actions to the shared AlertsListController (m_logic). The subscription is this package's
 * AlertsListController, located or built when the shared controller calls getTheSubscription, then
 * cached for getSubscription. The overflow menu's Activate, Deactivate and Delete entries depend
 * on the list's selected row. Those actions read that row too and pass its time value to the
 * controller.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.core.AppLog;

import app.orders2.FlaggedItem;

import alerts2.AlertRecord;

import atws.activity.base.ActivityMarker;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertsListModel;
import atws.shared.activity.alert.ConditionListHost;
import atws.shared.activity.alert.SubscriptionHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BindableTableAdapter;
import atws.ui.table.TableListActivity;

import java.util.ArrayList;
import java.util.List;

public class AlertsListActivity extends TableListActivity<AlertsListController> implements ActivityMarker, ConditionListHost, ContentHost, PageConfigHost {

	/**
	 * Null until getTheSubscription runs; getSubscription returns it as is.
	 */
	private AlertsListController m_subscription;
	/**
	 * Fully qualified because this package's subscription class has the same simple name.
	 */
	private atws.shared.activity.alert.AlertsListController m_logic;

	@Override
	protected int listId() {
		// listId and adapter read m_logic, so they need onCreateGuarded to have created it.
		return m_logic.getLayoutId();
	}

	@Override
	protected BindableTableAdapter adapter() {
		return m_logic.getTable();
	}


	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		return SubscriptionManager.alertsListKey;
	}
	
	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		setContentView(R.layout.alerts);
		m_logic = new atws.shared.activity.alert.AlertsListController(this);
		m_logic.initView();
					
		findViewById(R.id.addFAB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button and the Add Alert menu entry both call sendAlertNames.
                m_logic.sendAlertNames();
            }
        });
	}

	@Override
	protected BaseSubscription<?> getSubscription() {
		return m_subscription;
	}

	@Override
	protected void onResumeGuarded() {
		// The account selector resumes before the base resume and pauses before the base pause.
		m_logic.resumeAccountSelector();
		super.onResumeGuarded();
	}
	@Override
	protected void onPause() {
		m_logic.pauseAccountSelector();
		super.onPause();
	}

	@Override
	public AlertsListModel getModel() {
		// Null when no subscription is registered under alertsListKey.
		AlertsListController sub = locateSubscription();
		return (sub != null) ? sub.getListHandler() : null;
	}

	@Override
	public SubscriptionHost getTheSubscription(AlertsListModel model) {
		// A registered subscription is reused and the passed model ignored; only when none exists
		// is a new one built around the model.
		AlertsListController sub = locateSubscription();
		if (null == sub) {
			sub = new AlertsListController(model,createSubscriptionKey());
		}
		m_subscription = sub;
		return m_subscription;
	}

	@Override
	public ListView getTheList() {
		return getList();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		m_logic.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = m_logic.onContextItemSelected(item);
		if (!res)
			res = super.onContextItemSelected(item);
		return res;
	}

	@Override
	public View contentView() {
		// Uses the whole window's decor view as the content view.
		return getWindow().getDecorView();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Example: a selected row that is active, has a record, is not activatable and has
		// getSuccess true gives Activate off, Deactivate on, Delete on. With no selection
		// (position -1) all three are off.
		if (id == 82 && (dialog instanceof ConfigDialog)) {
			int selectedItemPosition = getList().getSelectedItemPosition();
			FlaggedItem item = selectedItemPosition >= 0 ? (FlaggedItem) m_logic.getTable().getRows2().getRow(selectedItemPosition) : null;
			AlertRecord record = item != null ? item.getData2() : null;
			ConfigDialog configDialog = (ConfigDialog) dialog;
			boolean recordExists = item != null && item.isActive2() && record != null && !atws.shared.activity.alert.AlertsListController.isActivatable(record);

			ArrayList<Pair<String, Boolean>> list = new ArrayList<Pair<String, Boolean>>();
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.ACTIVATE), recordExists && !record.getSuccess()));
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.DEACTIVATE), recordExists && record.getSuccess()));
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.DELETE), recordExists));
			configDialog.setItems(list);
		}
	}

	@Override
	public List<PageConfigItem<? extends Object>> configItemsList() {
		List<PageConfigItem<? extends Object>> configItems = new ArrayList<PageConfigItem<? extends Object>>();
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.ADD_ALERT), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				m_logic.sendAlertNames();
			}
		},null, "AddAlert"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.DEACTIVATE), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				// Activate and Deactivate share this body and pass !record.getSuccess(), so each
				// flips the selected row's current state. With no selection it only logs.
				int selectedItemPosition = getList().getSelectedItemPosition();
				FlaggedItem item = selectedItemPosition >= 0 ? (FlaggedItem) m_logic.getTable().getRows2().getRow(selectedItemPosition) : null;
				if (item != null) {
					AlertRecord record = item.getData2();
					// The row's time value identifies the alert to the controller, as it does for
					// delete.
					m_logic.setAlertActive(item.getTimeValue(), !record.getSuccess());
				} else {
					AppLog.logAlert("Failed to activate/deactivate alert since to found alert for position=" + selectedItemPosition);
				}
			}
		},null, "Deactivate"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.ACTIVATE), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				int selectedItemPosition = getList().getSelectedItemPosition();
				FlaggedItem item = selectedItemPosition >= 0 ? (FlaggedItem) m_logic.getTable().getRows2().getRow(selectedItemPosition) : null;
				if (item != null) {
					AlertRecord record = item.getData2();
					m_logic.setAlertActive(item.getTimeValue(), !record.getSuccess());
				} else {
					AppLog.logAlert("Failed to activate/deactivate alert since to found alert for position=" + selectedItemPosition);
				}
			}
		},null, "Activate"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.DELETE), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				int selectedItemPosition = getList().getSelectedItemPosition();
				FlaggedItem item = selectedItemPosition >= 0 ? (FlaggedItem) m_logic.getTable().getRows2().getRow(selectedItemPosition) : null;
				if (item != null) {
					m_logic.deleteAlert(item.getTimeValue());
				} else {
					AppLog.logAlert("Failed to delete alert since to found alert for position=" + selectedItemPosition);
				}
			}
		},null, "Delete"));
		return configItems;
	}

	@Override
	protected int customTitleLayoutId() {
		return R.layout.window_title_privacy_3dot;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	protected boolean supportsTheming() {
		return true;
	}

}
