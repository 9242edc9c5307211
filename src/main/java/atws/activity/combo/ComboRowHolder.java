/*
 * Base view holder for combo option chain rows. It resolves theme colours once per holder and
 * turns taps on the row into a selection in the enclosing ListView's adapter. On bind it hands an
 * option chain row to the subclass's applyColors, using the frozen colour when the row's market
 * data is a snapshot. A tap counts only if the finger goes down and comes up without straying 10
 * pixels from the down point on either axis. The static counters time colour lookups and binding
 * while the debug log is enabled.
 */
package atws.activity.combo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.table.Row;

import app.core.AppLog;
import app.core.NumberFormats;

import atws.app.R;
import atws.shared.activity.optionchain.OptionChainData;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.util.UiUtils;

import com.connection.util.Counter;

import app.control.MktDataAvailability;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

abstract class ComboRowHolder extends CellViewHolder implements View.OnTouchListener {

    protected final TextView primaryText;
    protected final TextView secondaryText;
    protected final Context context;

    protected final int redColor;
    protected final int redColorBg;
    protected final int buyColor;
    protected final int buyColorBg;
    protected final int primaryTextColor;
    protected final int secondaryTextColor;
    protected final int headerBgColor;
    protected final int inTheMoneyColor;

    private final int frozenColor;

    /**
     * A value of -1 on both axes means no tap is in progress. ACTION_DOWN sets these fields, and a
     * move that strays too far clears them again.
     */
    private float m_touchX = -1f;
    private float m_touchY = -1f;
    private final boolean selectOnClick;

    /**
     * Shared by all holders. bindCounter wraps the constructor's colour lookups and updateCounter
     * wraps bind, each only while OptionChainDebugLog.enabled is set.
     */
    public static Counter updateCounter = new Counter();
    public static Counter bindCounter = new Counter();

    public ComboRowHolder(View view, boolean tapInside, ColorResolver themeResolver) {
        this(view, tapInside, themeResolver, true);
    }

    /**
     * When swiperActive is false no touch listener is attached, so taps on the row never reach
     * selectItem through this class.
     */
    public ComboRowHolder(View view, boolean tapInside, ColorResolver themeResolver, boolean swiperActive) {
        super(view);

        if (OptionChainDebugLog.enabled) {
            bindCounter.start();
        }

        primaryTextColor = themeResolver.resolve(R.attr.primary_text);
        secondaryTextColor = themeResolver.resolve(R.attr.secondary_text);
        buyColor = themeResolver.resolve(R.attr.buy_blue_100);
        buyColorBg = themeResolver.resolve(R.attr.buy_blue_25);
        redColor = themeResolver.resolve(R.attr.common_red_100);
        redColorBg = themeResolver.resolve(R.attr.common_red_25);
        headerBgColor = themeResolver.resolve(R.attr.table_header_bg);
        inTheMoneyColor = themeResolver.resolve(R.attr.in_the_money);

        if (OptionChainDebugLog.enabled) {
            bindCounter.stop();
        }

        primaryText = (TextView) view.findViewById(R.id.primary_text);
        secondaryText = (TextView) view.findViewById(R.id.secondary_text);

        // Either text view may be absent from the layout. Any that exist are blanked so the row
        // shows no text before its first bind.
        if (primaryText != null) {
            primaryText.setText("");
        }
        if (secondaryText != null) {
            secondaryText.setText("");
        }

        selectOnClick = tapInside;

        if (swiperActive) {
            view.setOnTouchListener(this);
        }

        context = view.getContext();
        frozenColor = UiUtils.resolveThemeColor(context, R.attr.frozen_fg);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns true, consuming every event so this holder keeps receiving the moves and
        // the up that follow a down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_touchX = event.getX();
                m_touchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger drifts out of range the start point is cleared, and it stays
                // cleared until the next down. Sliding back near the start therefore does not
                // revive the tap.
                if (hasTouchStart()) {
                    if (!isEventNearStart(event)) {
                        m_touchX = -1;
                        m_touchY = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isTapInside(event)) {
                    handleItemClick(view, selectOnClick);
                }
                break;
        }
        return true;
    }

    private boolean isTapInside(MotionEvent event) {
        return hasTouchStart() && isEventNearStart(event);
    }

    private boolean isEventNearStart(MotionEvent event) {
        return isNearStart(event.getX(), event.getY());
    }

    // true when the point lies within 10 pixels of the touch start on both axes
    private boolean isNearStart(float x, float y) {
        // Start (100, 50) and up at (109, 41) is a tap. Up at (110, 50) is not, because a
        // difference of 10 is not less than 10.
        return Math.abs(x - m_touchX) < 10 && Math.abs(y - m_touchY) < 10;
    }

    private boolean hasTouchStart() {
        return m_touchX != -1 && m_touchY != -1;
    }

    /**
     * Walks up the parent chain, treating each ancestor in turn as the child to locate, until a
     * ListView is reached. It returns quietly if the chain ends first or the ListView reports
     * position -1.
     */
    private void handleItemClick(View view, boolean selectOnClick) {
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup == null) {
            return;
        }
        if (viewGroup instanceof ListView) {
            ListView listView = (ListView) viewGroup;
            int pos = listView.getPositionForView(view);
            if (pos != -1) {
                selectItem(listView, pos, selectOnClick);
            }
        } else {
            handleItemClick(viewGroup, selectOnClick);
        }
    }

    /**
     * The ListView's adapter must implement OptionChainAdapter.SelectionHandler, or the cast
     * throws. selectOnClick is passed straight through to the selection.
     */
    protected void selectItem(ListView buddy, int pos2, boolean selectOnClick) {
        OptionChainAdapter.SelectionHandler adapter = (OptionChainAdapter.SelectionHandler) buddy.getAdapter();
        adapter.getSelection().select(pos2, selectOnClick, false);
    }

    /**
     * Rows that are not OptionChainData are left as they are.
     */
    @Override
    public void bind(Row row) {
        if (!(row instanceof OptionChainData)) {
            return;
        }
        if (OptionChainDebugLog.enabled) {
            updateCounter.start();
        }

        OptionChainData chainRow = (OptionChainData) row;
        // The same selectOnClick flag chooses which of the row's values is checked for snapshot
        // status. A snapshot replaces both colours with the theme's frozen colour.
        boolean snapshot = MktDataAvailability.isSnapshot(chainRow.getValue(selectOnClick));
        applyColors(chainRow,
                snapshot ? frozenColor : primaryTextColor,
                snapshot ? frozenColor : secondaryTextColor);
        if (OptionChainDebugLog.enabled) {
            updateCounter.stop();
        }
    }

    /**
     * Subclasses paint the row. bind passes the primary text colour as fg and the secondary text
     * colour as bg, or the frozen colour for both.
     */
    abstract void applyColors(OptionChainData chainRow, int fg, int bg);

    /**
     * US locale, so grouping commas are read as separators: "1,234" parses to 1234.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Reparses a count and reformats it through NumberFormats.formatCount. Empty input and text
     * that fails to parse come back unchanged. parse reads only a leading number, so "12abc"
     * becomes 12, and longValue truncates, so "3.7" becomes 3.
     */
    protected static String normalizeNumber(String value) {
        if (AppLog.isEmpty(value)) {
            return value;
        }
        try {
            return NumberFormats.formatCount(numberFormat.parse(value).longValue());
        } catch (ParseException e) {
            return value;
        }
    }
}
