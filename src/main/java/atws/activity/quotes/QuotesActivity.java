/*
 * Runs the watchlist or monitor screen as a single-fragment activity, handing nearly all data and
 * paging work to a BaseQuotesFragment reached through fragment(). The activity turns hardware
 * keys, toolbar clicks and the page configuration menu into calls on that fragment, or into editor
 * activities whose results come back through onActivityResultGuarded. Results the activity handles
 * itself (resubscribe, scanner edit) are applied to the fragment's subscription. Plain successful
 * results are forwarded to the fragment. A cloud watchlist import check runs when the paper
 * disclaimer is due and on exit requests, and its outcome is cached in m_needsCcpCloudImport,
 * which later decides whether the library tooltip appears.
 */
package atws.activity.quotes;

import alerts.FilterOption;
import alerts.ScannerProfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRoot;
import atws.activity.base.SharedActivityMenuController;
import atws.activity.base.Describable;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activityhelper.ActivityHelper;
import atws.activityhelper.RootActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.base.DataAvailability;
import atws.shared.activity.base.DataAvailabilityListener;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotePageHolder;
import atws.shared.activity.quotes.QuotesController;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesProvider;
import atws.shared.activity.scanner.EditScannerLogic;
import atws.shared.activity.scanner.ScannerBaseActivity;
import atws.shared.activity.scanner.ScannerManager;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;
import atws.ui.PageIndicator;
import atws.ui.table.ColumnRegistry;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

public class QuotesActivity<T extends QuotesSubscription> extends BaseSingleFragmentActivity<T> implements NavigationRoot, Describable, ExpandedRowSubscription.ExpandedRowReceiver,
		DataAvailabilityListener, ContentHost, PageConfigHost, QuotesProvider, PageIndicator.PageNavigator {

	/**
	 * Whether the screen was opened from the navigation menu decides both the toolbar navigation
	 * icon set in onCreateGuarded and whether onNavMenuClick opens the menu or acts as back.
	 */
	@Override public boolean isNavigationRoot() {
		return fromNavMenu();
	}

	public QuotesPageTracker pageTracker() {
		return quotesFragment().pageTracker();
	}

	public QuotesAdapter getCurrentAdapter() {
		return quotesFragment().getCurrentAdapter();
	}

	@Override
	public QuotesController quotesSubscription() {
		return getQuotesSubscription();
	}

	/**
	 * Every fragment-backed accessor goes through this cast, so the hosted fragment must be a
	 * BaseQuotesFragment or a ClassCastException is thrown. addOrRemoveFab and configItemsList
	 * also test for the narrower QuotesFragment.
	 */
	private BaseQuotesFragment quotesFragment() {
		return (BaseQuotesFragment) fragment();
	}

	protected QuotesSubscription getQuotesSubscription() {
		return quotesFragment().quotesSubscription();
	}

	private DataAvailability getMarketDataAvailabilityStorage() {
		return quotesFragment().marketDataAvailabilityStorage();
	}

	protected int currentPageIndex() {
		return pageTracker().getCurrentIndex();
	}

	/**
	 * Upper bound on page count, checked by the new-watchlist action before it opens the create
	 * dialog.
	 */
	private int pageNumberLimit() {
		return QuotesPageTracker.MAX_PAGES;
	}

	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		setTitle(Control.getInstance().getAppConfig().isMonitor() ? R.string.MONITOR : R.string.WATCHLISTS);
		super.onCreateGuarded(savedInstanceState);
		// Uses the navigation-root flag so the toolbar shows menu navigation only when the screen
		// came from the navigation menu.
		UiUtils.setToolbarNavigation(getTwsToolbar(), isNavigationRoot());
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag is null until displayImportDialogIfNeeded has run. The tooltip is shown only
		// after a check found no import needed, so both null and true suppress it. The tooltip is
		// anchored on the three-dot icon from the custom title layout.
		if (m_needsCcpCloudImport != null && !m_needsCcpCloudImport) {
			showTooltip(TooltipFactory.getInstance().getTooltip(this, TooltipType.WATCHLIST_LIBRARY, 53),
					getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id));
		}
	}

	@Override
	protected ActivityHost createFragment() {
		QuotesFragment fragment = new QuotesFragment();
		// Launch extras become the fragment's arguments, so the fragment reads the same parameters
		// the activity was started with.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public void onNavMenuClick(View v) {
		if (isNavigationRoot()) {
			super.onNavMenuClick(v);
		} else {
			// When not a navigation root, the navigation button behaves like back.
			onBackPressed();
		}
	}

	protected void setCurrentPageNameToTitle() {
		((TextView) getTwsToolbar().getTitleView()).setText(pageTracker().getPageTitle(pageTracker().getCurrentPage()));
	}

	public void refreshIfNeeded() {
		quotesFragment().refreshIfNeeded();
	}

	@Override
	protected View snackBarView() {
		// Prefers the fragment's snackbar anchor and falls back to the activity default when the
		// fragment returns null.
		View snackBarView = quotesFragment().snackBarView();
		if (snackBarView == null) {
			return super.snackBarView();
		} else {
			return snackBarView;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only key-up actions are handled. Search opens contract search, and D-pad right and left
		// move to the next (true) or previous (false) page. Each consumes the event; other keys go
		// to super.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				headerClick();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				quotesFragment().onNextPrevPage(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				quotesFragment().onNextPrevPage(false);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressWarnings("WeakerAccess")
	public void onColumnsConfigure() {
		// Opens the column chooser with the layout registered for the current adapter's page, so a
		// current adapter must exist.
		WebAppColumnsChooserActivity.startActivityForResult(this, ColumnRegistry.getLayout(getCurrentAdapter().getQuotePage()));
	}

	@Override
	protected void onActivityResultGuarded(final int requestCode, final int resultCode, final Intent data) {
		// Logs any result that arrives while authentication is in progress, before normal handling
		// continues.
		if (Control.isAuthenticating()) {
			AppLog.warn("QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
		}

		if (requestCode == RequestCodes.RESUBSCRIBE_QUOTES) {
			// Subscription is switched back on for this request code whatever the result code is.
			getQuotesSubscription().setSubscribed2(true);
		} else if (requestCode == RequestCodes.EDIT_SCANNER) {
			// OK with data saves the parsed scanner profile. CANCELED with data shows the
			// SCANNER_ERROR text in a snackbar. Other combinations do nothing here.
			if (resultCode == RESULT_OK && data != null) {
				ScannerProfile scannerProfile = ScannerBaseActivity.parseScannerModel(data);
				getQuotesSubscription().saveChangedScanner(scannerProfile);
			} else if (resultCode == RESULT_CANCELED && data != null) {
				String errorMsg = data.getStringExtra("SCANNER_ERROR");
				UiUtils.showCheckSnackbar(this, contentView(), errorMsg, false);
			}
		}

		// only request codes from this activity (not from nested fragments) are forwarded
		if (data != null && resultCode == RESULT_OK && (requestCode >> 16) == 0) {
			// Example: 0x00010005 >> 16 is 1 and is skipped, while 0x0005 >> 16 is 0 and is passed
			// on. Activity-level EDIT_SCANNER or EDIT_QUOTES_PAGE results that are OK with data
			// are forwarded as well.
			quotesFragment().setActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onAddQuote() {
		onAddQuote(null);
	}

	/**
	 * A null preset, as passed by onAddQuote(), just opens adding without a prefilled contract. A
	 * page already holding QuotePage.maxRows rows gets a toast and nothing is added. With no
	 * current page the limit check is skipped.
	 */
	protected void onAddQuote(String contractPreset) {
		QuotePage quotePage = pageTracker().getCurrentPage();
		if (quotePage != null) {
			int size = quotePage.getRows().size();
			if (size >= QuotePage.maxRows) {
				Toast.makeText(getApplicationContext(), AppResources.getString(R.string.MAXIMUM_NUMBER_OF_TICKERS_EXCEEDED, QuotePage.maxRows), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		quotesFragment().onAddQuote(contractPreset);
	}

	@SuppressWarnings("UnusedParameters")
	public void addQuote(View view) {
		onAddQuote();
	}

	protected void copyCurrentPage() {
		quotesFragment().copyCurrentPage();
	}

	/**
	 * Collects titles and row counts of the other pages as targets for the edit screen. The
	 * current page and pages with hasMore() are left out, and a non-blank quote id replaces the
	 * title.
	 */
	private void openEditPage() {
		List<String> pages = new ArrayList<String>();
		QuotesPageTracker tracker = pageTracker();
		// Sized one less than the page count because the current page is skipped. Example: 4
		// pages, current index 1, page 3 hasMore, gives 2 titles and sizes [n0, n2, 0], so the
		// title array length is the real count.
		int[] pagesSizes = new int[tracker.getPages().size() - 1];
		int pit = 0;
		for (QuotePage page : tracker.getPages()) {
			String title = tracker.getPageTitle(page);
			int idx = tracker.getPages().indexOf(page);
			// If indexOf does not find the page, its index is looked up by title instead.
			if (idx < 0) {
				idx = tracker.findPageIndexByName(title);
			}

			if (idx != currentPageIndex() && !page.hasMore()) {
				String quoteId = page.getQuoteId();
				if (BaseUtils.isNotBlank(quoteId)) {
					title = quoteId;
				}
				pages.add(title);
				pagesSizes[pit++] = page.getRows().size();
			}
		}
		Intent intent = new Intent(this, QuotesPageEditActivity.class);
		QuotePage quotePage = quotesFragment().getCurrentAdapter().getQuotePage();
		intent.putExtra("atws.form.quotes.quotesPageContent", quotePage.getRowTitles());
		String quoteId = quotePage.getQuoteId();
		// The edit screen identifies the page by quote id, or by name when the id is blank.
		intent.putExtra("atws.form.quotes.id_or_name", !BaseUtils.isNotBlank(quoteId) ? quotePage.getName() : quoteId);
		intent.putExtra("atws.form.quotes.quotesOtherPageList", pages.toArray(new String[pages.size()]));
		intent.putExtra("atws.form.quotes.quotesOtherPageListSize", pagesSizes);
		// The OK result with data reaches the fragment through the forwarding step in
		// onActivityResultGuarded.
		startActivityForResult(intent, RequestCodes.EDIT_QUOTES_PAGE);
	}

	private void openTabEditPage() {
		QuoteTabEditActivity.openTabEditPage(this);
	}

	/**
	 * Show dialogs with special data providers information
	 */
	@Override public void showDataAvailabilityDialog(String title, FilterOption pageControllerStatus) {
		quotesFragment().showDataAvailabilityDialog(title, pageControllerStatus);
	}

	protected void headerClick() {
		// Clears extras, action, data and flags of this activity's own intent, so a later
		// getIntent() no longer carries the launch parameters.
		Intent intent = getIntent();
		intent.replaceExtras(new Bundle());
		intent.setAction("");
		intent.setData(null);
		intent.setFlags(0);
		Intent searchIntent = new Intent(this, QueryContractActivity.class);
		// The search hint wording depends on monitor mode, and the watchlist tab is preselected.
		// The SEARCH_CONTRACT result is forwarded to the fragment when OK.
		searchIntent.putExtra("atws.selectcontract.local_search_text",
				AppResources.getString(Control.getInstance().getAppConfig().isMonitor() ? R.string.GO_TO_SYMBOL_ON_MONITOR : R.string.GO_TO_SYMBOL_ON_WATCHLIST));
		searchIntent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.WATCHLIST);
		startActivityForResult(searchIntent, RequestCodes.SEARCH_CONTRACT);
	}

	@Override protected void addOrRemoveFab() {
		BaseQuotesFragment quotesFragment = quotesFragment();
		// Only QuotesFragment has the trade launchpad button, whose visibility follows the
		// application setting.
		if (quotesFragment instanceof QuotesFragment) {
			UiUtils.setVisibleOrGone(((QuotesFragment)quotesFragment).getTradeLaunchpadFAB(), ApplicationSettings.instance.isShowTradeLaunchpad());
		}
	}

	@Override protected View.OnClickListener getSearchClickListener() {
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				headerClick();
			}
		};
	}

	@Override protected boolean supportsTheming() {
		return true;
	}

	@Override protected boolean supportsTooltips() {
		return true;
	}

	@Override protected boolean isTransparent() {
		return true;
	}

	@Override protected boolean supportsMaxWidth() {
		return false;
	}

	@Override
	protected SharedActivityMenuController createBaseActivityLogic(SharedActivityMenuController.Host host) {
		// Exit requests are answered by the import check, whose boolean (true when the import
		// dialog was shown) is returned as the result.
		return new SharedActivityMenuController(host) {
			@Override public boolean handleExitRequest(Activity activity) {
				return ((QuotesActivity) activity).displayImportDialogIfNeeded();
			}
		};
	}

	@Override public ArrayList<QuotePageHolder> getIQuotesAdapters() {
		// Holds only the current adapter, even when several pages exist.
		ArrayList<QuotePageHolder> list = new ArrayList<QuotePageHolder>();
		list.add(getCurrentAdapter());
		return list;
	}

	@Override public void gotoPage(int idx) {
		quotesFragment().gotoPage(idx);
	}

	@Override public void showNextPage() {
		quotesFragment().showNextPage();
	}

	@Override public void showPrevPage() {
		quotesFragment().showPrevPage();
	}

	@Override
	protected void addOrRemoveFabPlaceHolder() {
		BaseQuotesFragment fragment = quotesFragment();
		// Guarded against a missing fragment, unlike the other delegating methods.
		if (fragment != null) {
			fragment.addOrRemoveFabPlaceHolder();
		}
	}

	@Override
	public void onExpandedRowDataUpdate(ChartCellData cellData) {
		QuotesAdapter adapter = getCurrentAdapter();
		// Chart data for an expanded row goes to the current adapter when one exists.
		if (adapter != null) {
			adapter.applyChartData(cellData);
		}
	}

	@Override
	public RootActivity<QuotesActivity> description() {
		return new RootActivity<>(QuotesActivity.class);
	}

	@Override public boolean needMarketDataAvailabilityUpdates() {
		return false;
	}

	@Override public void onDataAvailabilitySelected(boolean dontShowMessage) {
		// The user's choice is committed before the fragment's storage is cleared.
		getMarketDataAvailabilityStorage().commit(dontShowMessage);
		clearStorage();
	}

	@Override
	public void clearStorage() {
		quotesFragment().clearStorage();
	}

	@Override public String getMdDialogMessage() {
		return getMarketDataAvailabilityStorage().getAvailabilityText().toString();
	}

	@Override
	public List<PageConfigItem<? extends Object>> configItemsList() {
	    // Returns null instead of an empty list while a page animation runs, so callers must
	    // handle null.
	    if (quotesFragment().isAnimationRunning()) {
            AppLog.warn("animation is running - no Page Configurable");
            return null;
        }
		// Items are appended in display order: new watchlist, optional browse lists, manage tabs,
		// page-specific actions, manage columns, separator, optional launchpad toggle, privacy
		// mode.
		List<PageConfigItem<? extends Object>> out = new ArrayList<>();
		Runnable newWatchlistRunnable = new Runnable() {
			@Override
			public void run() {
				// Below the page limit, dialog 103 opens. At the limit, a snackbar reports the
				// limit instead.
				if (pageTracker().getPageCount() < pageNumberLimit()) {
					showDialog(103);
				} else {
					UiUtils.showCheckSnackbar(QuotesActivity.this, quotesFragment().getView(), AppResources.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())),
							false);
				}
			}
		};
		out.add(new PageConfigItem<Object>(AppResources.getString(R.string.NEW_WATCHLIST), PageConfigItem.ItemType.ACTION, newWatchlistRunnable, null, "CreateNewWatchlist"));

		// Browse lists appear only when enabled in the app config and the alert service reports a
		// first run.
		if (Control.getInstance().getAppConfig().isBrowseListsEnabled() && ClientManager.initAlertService().isFirstRun()) {
			Runnable browseListsRunnable = new Runnable() {
				@Override
				public void run() {
					Intent intent = WatchlistLibraryWebAppActivity.createIntent(QuotesActivity.this, WatchlistLibraryWebAppSubscription.EntryPoint.FROM_MONITOR,
							WatchlistToCcpStorageMgr.WatchlistSource.USER);
					startActivity(intent);
				}
			};

			out.add(new PageConfigItem<Object>(AppResources.getString(R.string.BROWSE_LISTS), PageConfigItem.ItemType.ACTION, browseListsRunnable, null, "BrowseLists"));
		}

		Runnable tabsRunnable = new Runnable() {
			@Override
			public void run() {
				openTabEditPage();
			}
		};
		out.add(new PageConfigItem<Object>(AppResources.getString(R.string.MANAGE_TABS), PageConfigItem.ItemType.ACTION, tabsRunnable, null, "ManageTabs"));


		// The current page is dereferenced right away, so it must not be null here.
		final QuotePage quotePage = pageTracker().getCurrentPage();
		if (quotePage.isWatchlist()) {
			// current watchlist related config items
			if (!quotePage.hasMore()) {
				Runnable addQuoteRunnable = new Runnable() {
					@Override
					public void run() {
						onAddQuote();
					}
				};
				out.add(new PageConfigItem<Object>(AppResources.getString(R.string.ADD_INSTRUMENT), PageConfigItem.ItemType.ACTION, addQuoteRunnable, null, "AddInstrument"));

				if (quotePage != null && !quotePage.getRows().isEmpty()) {
					Runnable editPageRunnable = new Runnable() {
						@Override
						public void run() {
							openEditPage();
						}
					};
					// Editing instruments is offered only when the page has rows.
					out.add(new PageConfigItem<Object>(AppResources.getString(R.string.EDIT_INSTRUMENTS), PageConfigItem.ItemType.ACTION, editPageRunnable, null, "EditSymbols"));
				}

				Runnable renamePageRunnable = new Runnable() {
					@Override
					public void run() {
						// Dialog 5 without arguments is the watchlist rename. The scanner rename
						// below reuses it with a title argument.
						showDialog(5);
					}
				};
				out.add(new PageConfigItem<Object>(AppResources.getString(R.string.RENAME_WATCHLIST), PageConfigItem.ItemType.ACTION, renamePageRunnable, null, "EditWatchlistName"));

			} else if (Control.getInstance().getAppConfig().isBrowseListsEnabled()) {
				Runnable copyPageRunnable = new Runnable() {
					@Override public void run() {
						copyCurrentPage();
					}
				};
				out.add(new PageConfigItem<Object>(AppResources.getString(R.string.COPY_PAGE), PageConfigItem.ItemType.ACTION, copyPageRunnable, null, "CopyPage"));
			}
		} else if (Control.getInstance().getAppConfig().isMonitor() && quotePage.isScanner()) {
			Runnable saveAsWatchlistRunnable = new Runnable() {
				@Override public void run() {
					copyCurrentPage();
				}
			};
			out.add(new PageConfigItem<Object>(AppResources.getString(R.string.SAVE_AS_WATCHLIST), PageConfigItem.ItemType.ACTION, saveAsWatchlistRunnable, null, "SaveAsWatchlist"));

			// Editing and renaming need a scanner without more data whose label passes
			// canEditScanner.
			if (!quotePage.hasMore() && EditScannerLogic.canEditScanner(quotePage.getLabel())) {
				Runnable editScannerRunnable = new Runnable() {
					@Override
					public void run() {
						Intent scannerEditIntent = ScannerManager.createIntentForCloud(QuotesActivity.this, quotePage.getName(), quotePage.getLabel());
						// The edited profile comes back under EDIT_SCANNER and is saved in
						// onActivityResultGuarded.
						startActivityForResult(scannerEditIntent, RequestCodes.EDIT_SCANNER);
					}
				};
				out.add(new PageConfigItem<Object>(AppResources.getString(R.string.EDIT_SCANNER), PageConfigItem.ItemType.ACTION, editScannerRunnable, null, "EditScanner"));

				Runnable renameScannerRunnable = new Runnable() {
					@Override
					public void run() {
						Bundle args = new Bundle();
						args.putInt("BaseQuotesFragment.Dialog.Rename.PageTitle", R.string.RENAME_SCANNER);
						showDialog(5, args);
					}
				};
				out.add(new PageConfigItem<Object>(AppResources.getString(R.string.RENAME_SCANNER), PageConfigItem.ItemType.ACTION, renameScannerRunnable, null, "EditScannerName"));
			}
		}
		Runnable editColumnsRunnable = new Runnable() {
			@Override
			public void run() {
				onColumnsConfigure();
			}
		};
		out.add(new PageConfigItem<Object>(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, editColumnsRunnable, null, "EditColumns"));

		out.add(new PageConfigItem<Object>(PageConfigItem.ItemType.SEPARATOR));
		// Matches addOrRemoveFab: the launchpad toggle exists only for QuotesFragment.
		if (quotesFragment() instanceof QuotesFragment) {
			setupShowTradeLaunchpadConfigItem(out);
		}

		ActivityHelper.addPrivacyModeAction(this, out);
		return out;
	}

    /**
     * Null until the first import check, then holds whether that check showed the import dialog.
     */
    private Boolean m_needsCcpCloudImport;

	@Override
	protected void onNoPaperAccountDisclaimerDialogNeeded(SharedActivityMenuController logic) {
		AppLog.info("onNoPaperAccountDisclaimerDialogNeeded()");
		// When the import dialog is shown, the paper account disclaimer from super is skipped.
		if (!displayImportDialogIfNeeded()) {
			super.onNoPaperAccountDisclaimerDialogNeeded(logic);
		}
	}

	private boolean displayImportDialogIfNeeded() {
		AppLog.info("displayImportDialogIfNeeded()");
		// Checks run in priority order and the first true one wins: isCcpAvailable (no args), then
		// isCcpDataReady (USER tab), then isCcpSynced (SYSTEM tab).
		boolean needImport = false;

		QuotesSubscription subscription = quotesFragment().quotesSubscription();
		Bundle args = null;
		if (subscription.isCcpAvailable()) {
			needImport = true;
			AppLog.logWithFlag("displayImportDialogIfNeeded.needS3Import", needImport);
		} else if (subscription.isCcpDataReady()) {
			AppLog.info("displayImportDialogIfNeeded.rservedIdsFound");
			needImport = true;
			args = new Bundle();
			args.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.WatchlistSource.USER);
		} else if (subscription.isCcpSynced()) {
			AppLog.info("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
			needImport = true;
			args = new Bundle();
			args.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.WatchlistSource.SYSTEM);
		}

		AppLog.info("displayImportDialogIfNeeded:needImport=" + needImport);
		if (needImport) {
			// Dialog 141 receives null args in the first case, so it opens without a preselected
			// tab.
			showDialog(141, args);
		}
		// Stored even when false, which lets onAttachedToWindow show the library tooltip.
		m_needsCcpCloudImport = needImport;
		return m_needsCcpCloudImport;
	}

	@Override protected int customTitleLayoutId() {
		// This title layout contains the three-dot icon that the library tooltip anchors on.
		return (R.layout.window_title_privacy_3dot);
	}
}
