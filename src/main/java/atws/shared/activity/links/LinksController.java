/*
 * Drives a list screen of links. init binds a LinksView host and an intent, and must come first.
 * setupView builds the adapter and empty view, then either restores links saved in a Bundle or
 * seeds an item from the user agent and asks LinksCache for the set named by linksType. Cache
 * results arrive through a callback and reach showLinks on the UI thread. showLinks and setState
 * keep the accumulated links, the adapter contents and the empty-view text in step. Clicks resolve
 * the adapter item and go to openLink, which subclasses override.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.control.Control;
import app.control.LinksCache;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import app.core.StringUtils;

import atws.shared.R;
import atws.shared.activity.scanner.ItemListAdapter;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;

import java.util.List;
import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

public class LinksController {
	public enum LoadState {
		OK,
		LOADING,
		FAILED,
		NO_DATA
	}

	private LinksAdapter adapter;
	private TextView emptyView;
	private Intent intent;
	/**
	 * Collects every non-empty list passed to showLinks. Nothing in this class clears it, so
	 * repeated loads append.
	 */
	private ObjectList links = new ObjectList();
	/**
	 * Serves as the cache request key and as the key that picks the list out of the callback map.
	 */
	private String linksType;
	/**
	 * Stays null until the first setState.
	 */
	private LoadState state;
	private LinksView host;

	public LoadState getState() {
		return this.state;
	}

	public LinksAdapter getAdapter() {
		return this.adapter;
	}

	protected LinksView getHost() {
		return this.host;
	}

	public void setLinksType(String linksType) {
		this.linksType = linksType;
	}

	public void init(LinksView linksView, Intent intent) {
		this.host = linksView;
		this.intent = intent;
	}

	/**
	 * Needs init first, because it uses the host. It creates the adapter and empty view that
	 * setState and showLinks dereference.
	 */
	public void setupView(Bundle bundle) {
		Intent hostIntent = getIntent();
		if (hostIntent != null) {
			Bundle extras = hostIntent.getExtras();
			if (extras != null) {
				// A missing extra sets linksType to null. Subclasses that call setLinksType inside
				// loadLinks replace it again.
				this.linksType = extras.getString("atws.activity.links.linksType");
			}
		}
		ListView listView = (ListView) findView(R.id.scanners_list);
		this.adapter = createAdapter();
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(createClickListener());
		TypedArray obtainStyledAttributes = listView.getContext().obtainStyledAttributes(new int[] {
				16843284
		});
		// The theme drawable, if present, replaces the list divider. The TypedArray is recycled
		// afterwards in either case.
		Drawable drawable = obtainStyledAttributes.getDrawable(0);
		if (drawable != null) {
			listView.setDivider(drawable);
		}
		obtainStyledAttributes.recycle();
		this.emptyView = (TextView) UiUtils.setupEmptyView(this.host.contentView(), listView);
		// Restored links skip the request. Otherwise, a user agent that splits on "|" into at
		// least two parts seeds a link with part 0 as caption and part 1 as URL. Example: "A|B|C"
		// gives caption A and URL B.
		if (!restoreState(bundle)) {
			String userAgent = Control.getInstance().getUserAgent();
			if (AppLog.isNotEmpty((CharSequence) userAgent)) {
				ObjectList objectList = new ObjectList();
				ExpiryData split = StringUtils.split(userAgent, "|");
				if (split.size() > 1) {
					objectList.add(new LinkItem(split.get(0), split.get(1)));
				}
				// The seed is shown before loadLinks switches the state to LOADING. An
				// unsplittable user agent passes an empty list, which only sets NO_DATA.
				showLinks(objectList);
			}
			loadLinks();
		}
	}

	protected Activity getActivity() {
		return this.host.getActivity();
	}

	private Intent getIntent() {
		return this.intent;
	}

	private View findView(int i) {
		return this.host.findViewById(i);
	}

	/**
	 * FAILED is the only state persisted. Links are saved as four parallel arrays only when the
	 * adapter reports state OK with at least one row. Each type is stored as decimal text.
	 */
	public void saveState(Bundle bundle) {
		boolean failed = false;
		if (this.state == LoadState.FAILED) {
			failed = true;
		}
		bundle.putBoolean("FAILED", failed);
		if (this.adapter.hasLinks()) {
			int count = this.adapter.getCount();
			String[] captions = new String[count];
			String[] urls = new String[count];
			String[] linkProps = new String[count];
			String[] linkTypes = new String[count];
			for (int i = 0; i < count; i++) {
				LinkItem linkItem = (LinkItem) this.adapter.getItem(i);
				captions[i] = linkItem.getCaption();
				urls[i] = linkItem.getUrl();
				linkProps[i] = linkItem.getProps();
				linkTypes[i] = String.valueOf(linkItem.getType());
			}
			bundle.putStringArray("CAPTIONS", captions);
			bundle.putStringArray("URLS", urls);
			bundle.putStringArray("LINK_PROPS", linkProps);
			bundle.putStringArray("LINK_TYPE", linkTypes);
		}
	}

	/**
	 * Returns true only when captions and URLs were saved. A FAILED flag alone sets the state but
	 * still returns false, so setupView reloads.
	 */
	private boolean restoreState(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		if (bundle.getBoolean("FAILED", false)) {
			setState(LoadState.FAILED);
		}
		String[] captions = bundle.getStringArray("CAPTIONS");
		String[] urls = bundle.getStringArray("URLS");
		String[] linkProps = bundle.getStringArray("LINK_PROPS");
		String[] linkTypes = bundle.getStringArray("LINK_TYPE");
		if (captions == null || urls == null) {
			return false;
		}
		// saveState writes all four arrays with the same length, so indexing captions and
		// linkProps by the URL count stays in range.
		int length = urls.length;
		ObjectList objectList = new ObjectList();
		for (int i = 0; i < length; i++) {
			String linkTypeText = null;
			if (i < linkTypes.length) {
				linkTypeText = linkTypes[i];
			}
			// -1 means no usable type: missing, empty or non-numeric text falls back to the
			// two-argument constructor. Example: "3" gives type 3, while "x" logs an error and
			// keeps only caption and URL.
			int linkType = -1;
			try {
				if (AppLog.isNotEmpty((CharSequence) linkTypeText)) {
					linkType = Integer.valueOf(linkTypeText).intValue();
				}
			} catch (Exception e) {
				AppLog.logError("Failed to restore Link Type ='" + linkTypeText + "'", e);
			}
			if (linkType >= 0) {
				objectList.add(new LinkItem(captions[i], urls[i], linkProps[i], linkType));
			} else {
				objectList.add(new LinkItem(captions[i], urls[i]));
			}
		}
		// showLinks appends to any existing links and sets OK or NO_DATA from the total.
		showLinks(objectList);
		return true;
	}

	/**
	 * LOADING is set before the request. The callback may run off the UI thread.
	 */
	public void loadLinks() {
		setState(LoadState.LOADING);
		LinksCache.getInstance().requestLinks(this.linksType, new LinksCallback() {
			@Override
			public void onLinksReceived(final Map<String, List<LinkItem>> map) {
				// The callback map can hold several types; only this controller's entry is used.
				// An absent key gives null, which showLinks treats like an empty list.
				final List list = (List) map.get(LinksController.this.linksType);
				String linksText = null;
				if (!AppLog.isNullOrEmpty(list)) {
					linksText = list.toString();
				}
				AppLog.info(StringUtils.concat((Object) "requestLinks.OK: ", AppLog.isNotEmpty((CharSequence) linksText) ? (Object) UiUtils.formatWithCurrency(linksText) : (Object) linksText));
				// Adapter changes happen on the UI thread. If the activity is gone, runOnUiThread
				// drops the update.
				LinksController.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinksController.this.showLinks(list);
					}
				});
			}

			@Override
			public void onLinksFailed(String error) {
				LinksController.this.onLoadFailed(error);
			}
		});
	}

	/**
	 * Overridable. The default marks FAILED on the UI thread, which empties the adapter and shows
	 * the failure text.
	 */
	protected void onLoadFailed(String error) {
		logFailure(error);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinksController.this.setState(LoadState.FAILED);
			}
		});
	}

	protected void logFailure(String error) {
		AppLog.debug("requestLinks.failed: " + error);
	}

	/**
	 * The runnable is silently discarded when the host has no activity.
	 */
	protected void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	protected void startLinkActivity(Intent linkIntent) {
		getActivity().startActivity(linkIntent);
	}

	/**
	 * Each row shows a LinkItem's caption, restyled in getView.
	 */
	public static class LinksAdapter extends ItemListAdapter<ObjectList> {
		private final LinksView host;

		/**
		 * Reads the state through the host interface, not the controller field.
		 */
		private boolean hasLinks() {
			return this.host.state() == LoadState.OK && getCount() > 0;
		}

		@Override
		protected String getItemText(ObjectList objectList, int i) {
			return ((LinkItem) objectList.get(i)).getCaption();
		}

		protected LinksView getHost() {
			return this.host;
		}

		protected LinksAdapter(LinksView linksView) {
			// Starts with an empty list; rows come only through setItems.
			super(new ObjectList(), linksView.getActivity());
			this.host = linksView;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View rowView = super.getView(i, view, viewGroup);
			if (rowView != null) {
				((TextView) rowView.findViewById(R.id.row_text)).setTextAppearance(this.host.getActivity(), R.style.login_list_item_title);
			}
			return rowView;
		}
	}

	public int getSectionId() {
		return R.string.RESEARCH;
	}

	public LinksAdapter createAdapter() {
		return new LinksAdapter(this.host);
	}

	public AdapterView.OnItemClickListener createClickListener() {
		return new LinkClickListener();
	}

	public class LinkClickListener implements AdapterView.OnItemClickListener {
		public LinkClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			LinkItem linkAt = getLinkAt(position);
			LinksController.this.openLink(linkAt);
		}

		protected LinkItem getLinkAt(int position) {
			return (LinkItem) LinksController.this.adapter.getItem(position);
		}
	}

	/**
	 * Only FAILED and NO_DATA choose a message resource. OK and LOADING keep the Integer.MAX_VALUE
	 * placeholder for the isUnset check. Emptying the adapter here does not clear the links field,
	 * so the next showLinks brings earlier links back.
	 */
	private void setState(LoadState loadState) {
		this.state = loadState;
		int i = Integer.MAX_VALUE;
		if (this.state == LoadState.FAILED) {
			i = R.string.LOADING_DATA_FAILED;
		} else if (this.state == LoadState.NO_DATA) {
			i = R.string.NO_DATA;
		}
		if (!AppLog.isUnset(i)) {
			this.adapter.setItems(new ObjectList());
			this.emptyView.setText(i);
		}
	}

	/**
	 * A non-empty list is appended, not substituted, and the whole accumulation is pushed to the
	 * adapter. A null or empty list changes only the state. Example: one user-agent seed followed
	 * by three received links gives four rows.
	 */
	public void showLinks(List<LinkItem> list) {
		if (list != null && !list.isEmpty()) {
			this.links.addAll(list);
			this.adapter.setItems(this.links);
		}
		setState(this.links.isEmpty() ? LoadState.NO_DATA : LoadState.OK);
	}

	/**
	 * By default the link opens in the app's web view activity with caption and URL extras. Null
	 * links and empty URLs are ignored.
	 */
	public void openLink(LinkItem linkItem) {
		if (linkItem != null && !AppLog.isNullOrEmpty((CharSequence) linkItem.getUrl())) {
			String url = linkItem.getUrl();
			Intent webViewIntent = new Intent(getActivity(), Providers.getNavigation().getWebViewActivity());
			webViewIntent.putExtra("atws.activity.links.webviewCaption", linkItem.getCaption());
			webViewIntent.putExtra("atws.activity.links.webviewUrl", url);
			// A null linksType is treated as not Research.
			if ("Research".equals(this.linksType)) {
				webViewIntent.putExtra("Research", true);
			}
			AppLog.logWithFlag("open internal link: " + url, true);
			startLinkActivity(webViewIntent);
		}
	}
}
