/*
 * Hosts a watchlist import panel in an activity and routes every lifecycle hook and WatchlistView
 * callback to it. onCreateGuarded builds the panel and must run first, since every other method
 * here dereferences m_logic. Cloud binding follows the visible lifecycle: it is bound in
 * onResumeGuarded and unbound in onPause. Saved state passes through the panel at save, restore
 * and post-create time, and dialogs the panel does not supply fall back to the base activity.
 */
package atws.activity.storage;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.shared.activity.quotes.QuotesController;
import atws.shared.activity.watchlist.WatchlistImportPanel;
import atws.shared.activity.watchlist.WatchlistView;
import atws.shared.connection.Providers;
import atws.shared.persistent.QuotePagePersistentItem;

import java.util.Vector;

public class WatchlistSyncActivity extends BaseActivity implements WatchlistView {

	private WatchlistImportPanel m_logic;

	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		setContentView(R.layout.watchlist_sync);
		getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// refresh is overridden to reload quote pages with defaults through the activity
		// provider's cache provider; when that provider is null the reload is skipped and only the
		// log line runs.
		m_logic = new WatchlistImportPanel() {
			@Override
			protected void refresh() {
				QuotesController qSubscription = Providers.getActivityProvider().getCacheProvider();
				AppLog.info("refreshWatchlistView()  qSubscription=" + qSubscription);
				if (qSubscription != null) {
					((QuotesSubscription) qSubscription).reloadPagesWithDefault();
				}
			}
		};
		// The decor view is passed so the panel can find its widgets inside the layout set above,
		// so setContentView must come first.
		m_logic.init(this, getWindow().getDecorView(), savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		m_logic.restoreState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_logic.unbindCloud();
	}

	@Override
	protected void onResumeGuarded() {
		super.onResumeGuarded();
		m_logic.bindCloud();
	}

	@Override
	protected void onSaveInstanceStateGuarded(Bundle toSave) {
		m_logic.saveState(toSave);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = m_logic.createDialog(id);
		// Null means the panel has no dialog for this id, so the base class handles it.
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Android calls this after onRestoreInstanceState, so the panel reattaches once its state
		// has been restored.
		m_logic.reattach(savedInstanceState);
	}

	@Override
	public void checkMergeStartButtonEnabled() {
		m_logic.updateButtons();
	}

	@Override
	public boolean numWatchlistsExceeded() {
		return m_logic.checkPageLimit();
	}

	@Override
	public void setDownloadProgress(int p) {
		m_logic.setProgress(p);
	}
	
	@Override
	public void dismissDownloadProgressDialog(boolean hasData) {
		m_logic.onDownloadFinished(hasData);
	}
	
	@Override
	public void showNotFoundInfo() {
		m_logic.showUpgradeMessage();
	}
	
	@Override
	public void handleRebuildWatchlists(Vector<QuotePagePersistentItem> descriptors, boolean phaseInPages) {
		m_logic.rebuildWatchlists(descriptors, phaseInPages);
	}

	@Override
	protected int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	protected boolean showNavMenu() {
		return true;
	}
	
	@Override
	protected boolean supportsTheming() {
		return true;
	}
}
