/*
 * Shows a fixed advertisement layout as the only child of a frame, and makes the whole frame
 * clickable once ad links arrive. The constructor runs init, which sets visibility from the
 * current authentication state, inflates the ad layout, asks the links cache for the "gfis"
 * entries and attaches the child through the superclass. When links arrive, the callback stores
 * the list and posts a click listener through a handler bound to the constructing thread.
 */
package atws.shared.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.control.Control;
import app.control.LinksCache;
import com.connection.util.BaseUtils;
import links.LinkItem;
import links.LinksCallback;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.List;
import java.util.Map;

public class GfisAdLayout extends FrameLayout {

    /**
     * Every public add and remove overload throws, so callers and inflation cannot replace or
     * remove the child attached in init; init reaches FrameLayout directly through super.addView.
     */
    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void removeView(View view) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    private void init() {
        // Created on the constructing thread, so posted work runs on that thread's looper.
        m_handler = new Handler();
        final boolean isAuthenticated = Control.getInstance().stopAuth().isAuthenticated();
        // Visibility is decided once here; nothing in this class updates it later.
        setVisibility(isAuthenticated ? VISIBLE : GONE);
        // Inflated with a null root so it is not yet attached; it is added below with
        // FrameLayout's default parameters.
        final View child = inflate(getContext(), AppResources.LayoutIds.gfis_ad, null);
        final FrameLayout.LayoutParams params = generateDefaultLayoutParams();
        fetchAds();
        super.addView(child, -1, params);
    }

    private void fetchAds() {
        LinksCache.getInstance().requestLinks("gfis", new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> map) {
                // Stored even when missing or empty; in that case no click listener is installed
                // and the frame stays unclickable.
                m_ads = map.get("gfis");
                if (m_ads == null || m_ads.isEmpty()) {
                    return;
                }
                m_handler.post(new Runnable() {
                    @Override
                    public void run() { // run in UI thread
                        setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the first entry's URL; the listener is only installed when
                                // the "gfis" list is present and non-empty.
                                UiUtils.showMessage(m_ads.get(0).getUrl());
                            }
                        });

                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                // Failure is only logged; there is no retry and no listener is installed.
                BaseUtils.logAlert("Failed to get gfis");
            }
        });
    }

    public GfisAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private List<LinkItem> m_ads;
    private Handler m_handler;
}
