/*
 * Lays out a table cell whose width is a percentage of a measured parent width, a fixed width or
 * the screen width, and shrinks its text so the widest line fits. onMeasure picks the base width,
 * updateWidth turns it into the cell width and a text budget, and recalcTextSize fits the text
 * into that budget minus room for a decoration. setText and the decoration setters rerun the
 * fitting, and onDraw paints either a diamond or a coloured tick dot beside the text. When create2
 * returns an overlay, measure, layout, draw and invalidate are timed.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.ui.component.ExtendedStatsOverlay;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.UiUtils;
import app.core.ExpiryData;
import app.core.StringUtils;
import app.prompt.Direction;

/** @noinspection SameParameterValue*/
public class FixedColumnTextView extends PrivacyModeTextView implements AdjustableView, TextBackgroundDrawable.TextBackgroundHost {
    /**
     * Parent whose width measure spec drives the cell width; consulted only while no fixed layout
     * width is set.
     */
    private Measurable m_parent;
    private int m_width = 0;
    private int m_diamondDecorationOffset;
    private int m_tickDecorationOffset;
    private int m_fixedLayoutWidth;
    private boolean m_frozenDecoration;
    private Direction m_tick = Direction.NONE;
    private Integer m_upTickColor;
    private Integer m_downTickColor;
    /**
     * Last parent spec used, so the width is recomputed only when the parent's spec changes.
     */
    private int m_lastParentMeasureSpec;
    /**
     * Share of the base width in percent; 0 or Integer.MAX_VALUE counts as unset, giving width 0
     * and ordinary TextView measuring.
     */
    private int m_wPercentage;
    /**
     * Pixel budget for the text after the 6% margin and padding, before decoration room is taken
     * off.
     */
    private int m_desiredTextWidth;
    private int m_extraWidth;
    /**
     * Width of the whole text in the paint after fitting; textWidth reports it.
     */
    private float m_realTextWidth;
    private float m_textSize;
    /**
     * Passed to UiUtils.shrinkTrailingChars with every new text.
     */
    protected int m_pips;
    
    protected final ExtendedStatsOverlay m_stat = ExtendedStatsOverlay.create2(Color.MAGENTA);
    /**
     * The timing hooks below run only when create2 returned an overlay.
     */
    protected final boolean m_countStat = m_stat != null;

    public FixedColumnTextView(Context context) {
        super(context);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float textSize() {
        return m_textSize;
    }

    public float realTextWidth() {
        return m_realTextWidth;
    }

    public boolean frozenDecoration() {
        return m_frozenDecoration;
    }

    public void textSize(float textSize) {
        m_textSize = textSize;
    }

    public void mesurableParent(Measurable parent) {
        m_parent = parent;
    }

    public void fieldWidthPercentage(int w) {
        m_wPercentage = w;
    }
    
    public void fixedLayoutWidth(int w) {
        m_fixedLayoutWidth = w;
    }
    
    public void diamondDecorationOffset(int diamondDecorationOffset) {
        m_diamondDecorationOffset = diamondDecorationOffset;
    }
    
    public void tickDecorationOffset(int tickDecorationOffset) {
        m_tickDecorationOffset = tickDecorationOffset;
    }
    
    @Override
    public void pips(int pips) {
        m_pips = pips;
        // Routes the current text through setText again so trimming and fitting rerun with the new
        // value.
        setText(getText().toString());
    }
    
    private Direction tick() {
    	return m_tick == null ? Direction.NONE : m_tick;
    }
    
    public void frozenDecoration(boolean frozenDecoration) {
    	boolean modified = frozenDecoration != m_frozenDecoration;
    	// The new flag is passed explicitly because m_frozenDecoration is only updated after the
    	// refit.
    	recalcTextSizeIfNeeded(modified, frozenDecoration, tick());
        m_frozenDecoration = frozenDecoration;
    }
    
    public void tick(Direction dir) {
    	if (dir == null) dir = Direction.NONE;
    	
    	// Compared with the raw field, so replacing a null tick with NONE also counts as a change.
    	boolean modified = dir != m_tick;
    	recalcTextSizeIfNeeded(modified, m_frozenDecoration, dir);
    	
    	m_tick = dir;
    	
    	// Theme colours are resolved once, on the first active tick, and cached for later draws.
    	if (m_tick.isActive()) {
			if (m_upTickColor == null) {
				m_upTickColor = UiUtils.resolveThemeColor(getContext(), R.attr.positive);
			}
			
			if (m_downTickColor == null) {
				m_downTickColor = UiUtils.resolveThemeColor(getContext(), R.attr.negative);
			}
		}        
    }
    
	/**
	 * Refits the current text for the given decoration state and redraws, but only when that state
	 * changed.
	 */
	private void recalcTextSizeIfNeeded(boolean modified, boolean frozenDecoration, Direction dir) {
		if (modified) {
    		recalcTextSize(getText(), frozenDecoration, dir);
    		invalidate();
    	}
	}
    
    public void extraWidth(int w) {
        m_extraWidth = w;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) m_stat.measureCounter.begin();
        
        // Width source by priority: fixed width, then a changed parent spec, then the screen width
        // while the width is still unset.
        if (m_fixedLayoutWidth > 0) {
            updateWidth(m_fixedLayoutWidth);
        } else if ((m_parent != null) && (m_lastParentMeasureSpec != m_parent.getWidthMeasureSpec())) {
            updateWidth(MeasureSpec.getSize(m_parent.getWidthMeasureSpec()));
            m_lastParentMeasureSpec = m_parent.getWidthMeasureSpec();
        } else if (isNull(m_width)) {
            // Layout previews have no display metrics, so 500 px stands in for the screen.
            int w = isInEditMode() ? 500 : UiUtils.getRealDisplayMetrics(getContext()).widthPixels;
            updateWidth(w);
        }
        
        // Fits the text before super.onMeasure so the text view measures with the fitted size.
        if (!isNull(m_width)) {
        	recalcTextSize(getText(), m_frozenDecoration, tick());
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (!isNull(m_width)) {
            // Keeps the height measured by TextView but forces the computed column width.
            setMeasuredDimension(m_width, getMeasuredHeight());
        }

        if (m_countStat) m_stat.measureCounter.end();
    }
    
    /**
     * Returns the line that measures widest in the current paint; ties keep the earlier line, and
     * text without a newline comes back as is. For "ab\nabcd\nx" it returns "abcd".
     */
    public String getLongestTextIfWrappedWithNewLine(String txt) {
        if (txt.indexOf("\n") == -1) {
            return txt;
        }
        int max = 0;
        ExpiryData d = StringUtils.split(txt, "\n");
        Paint textPaint = getPaint();
        for (int i = 1; i < d.size(); i++) {
            float current = textPaint.measureText(d.getString(i));
            float best = textPaint.measureText(d.getString(max));
            if (current > best) {
                max = i;
            }
        }
        return d.getString(max);
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (m_countStat) m_stat.layoutExtra.begin();
        
        // The text is trimmed, then fitted, and only then formatted for privacy mode before
        // TextView stores it.
        text = UiUtils.shrinkTrailingChars(text, m_pips);
        recalcTextSize(text, m_frozenDecoration, tick());
        super.setText(getPrivacyModeFormattedText(text), type);
        
        if (m_countStat) m_stat.layoutExtra.end();
    }

    /**
     * Room for the decoration is taken off the budget: a diamond width or a dot diameter, plus two
     * tick offsets. The diamond wins over the dot, as it does in onDraw. With a budget of 100 and
     * a tick offset of 4, an active tick leaves 100 - 2 * DOT_RADIUS - 8.
     */
    private void recalcTextSize(CharSequence text, boolean frozenDecoration, Direction dir) {
        if (isInEditMode() || text == null) {
            return;
        }
        
        String txt = text.toString();
        int desiredTextWidth = m_desiredTextWidth;
        if (frozenDecoration) {
            desiredTextWidth -= ColumnDecorations.DIAMOND_WIDTH + 2 * m_tickDecorationOffset;
        } else if (dir.isActive()) {
            desiredTextWidth -= 2 * ColumnDecorations.DOT_RADIUS + 2 * m_tickDecorationOffset;
        }
        // A text size of 0 leaves the paint's size as it is before fitting.
        if (getPaint() != null && m_textSize != 0) {
            getPaint().setTextSize(m_textSize);
        }
        UiUtils.fitTextView(this, getLongestTextIfWrappedWithNewLine(txt), desiredTextWidth);
        // Measured on the whole text, not only on the longest line used for fitting.
        m_realTextWidth = getPaint().measureText(txt);
    }
    
    /**
     * For a parent width of 1000, 25% and an extra width of 10, the cell width is 260 and the
     * budget is 260 - 15 - padding, since (int)(260 * 0.06) is 15.
     */
    private void updateWidth(int parnetWidth) {
        // Clearing both values makes onMeasure skip the refit and keep TextView's own width.
        if (isNull(m_wPercentage)) {
            m_width = 0;
            m_desiredTextWidth = 0;
        } else {
            m_width = parnetWidth * m_wPercentage / 100 + m_extraWidth;
            m_desiredTextWidth = m_width
                    - (int) (m_width * 0.06)
                    - getPaddingLeft()
                    - getPaddingRight();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (m_countStat) m_stat.drawCounter.begin();
        
        super.onDraw(canvas);
        // The diamond takes precedence over the tick dot; with neither set, nothing extra is
        // drawn.
        if(m_frozenDecoration) {
        	ColumnDecorations.drawDiamond(this, canvas, ColumnDecorations.DIAMOND_WIDTH, m_diamondDecorationOffset);
        } else if (tick().isActive()) {
        	ColumnDecorations.drawDotCircle(this, canvas, ColumnDecorations.DOT_RADIUS, (tick().isUp() ? m_upTickColor : m_downTickColor), m_tickDecorationOffset);
        }
        
        if (m_countStat) m_stat.drawCounter.end();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (m_countStat) m_stat.drawStats(canvas, this, false);    
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat) m_stat.layoutCounter.begin();
        
        super.onLayout(changed, left, top, right, bottom);
        
        if (m_countStat) m_stat.layoutCounter.end();
    }
    
    @Override
    public void invalidate () {
        if (m_countStat) m_stat.invalidateCounter.begin();
        
        super.invalidate();
        
        if (m_countStat) m_stat.invalidateCounter.end();
    }

    @Override
    public float textWidth() {
        return realTextWidth();
    }

    /**
     * Treats 0 and Integer.MAX_VALUE as "no value" for widths and percentages.
     */
    private static boolean isNull(int i) {
    	return i == 0 || i == Integer.MAX_VALUE;
    }

	@Override
    public TextView getTextViewForBg() {
	    return this;
    }    
}
