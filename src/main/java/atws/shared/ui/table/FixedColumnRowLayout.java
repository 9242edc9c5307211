/*
 * Lays out its children as stacked rows, where each non-GONE non-fixed child closes a row together
 * with any fixed children placed before it, so a row is as tall as its tallest cell and the rows'
 * heights add up to the layout height. Fixed children are shifted right by extraWidth, while
 * non-fixed children are shifted left by scrollOffset and can also be moved directly with
 * scrollChildrenBy. The setters only store values, which take effect at the next measure or layout
 * pass. Every child must carry FixedColumnLayoutParams, which the generateLayoutParams overrides
 * and checkLayoutParams ensure, and a child counts as fixed only after setFixed or markAsFixed.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import atws.shared.ui.component.ToggleListener;
import atws.shared.util.UiUtils;

public class FixedColumnRowLayout extends ViewGroup implements ToggleListener, GenerateCallback.LayoutListener {
    
    /**
     * Extends ViewGroup.MarginLayoutParams with simple flag that indicates whether column is fixed or not
     *
     */
    public static class FixedColumnLayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         *  Determines if column is fixed
         */
        private boolean fixed;


        /**
         * False unless setFixed(true) was called; neither constructor reads the flag from
         * attributes or from source params.
         */
        public boolean isFixed() {
            return fixed;
        }


        public void setFixed( boolean fixed ) {
            this.fixed = fixed;
        }

        /**
         * Instantiates a new layout params from attributes.
         *
         * @see android.view.ViewGroup.MarginLayoutParams#MarginLayoutParams(Context, AttributeSet)
         */
        public FixedColumnLayoutParams( Context c, AttributeSet attrs ) {
            super ( c, attrs );
        }


        /**
         * @see android.view.ViewGroup.MarginLayoutParams#MarginLayoutParams(android.view.ViewGroup.LayoutParams)
         */
        public FixedColumnLayoutParams( ViewGroup.LayoutParams source ) {
            super ( source );
        }
    }


    /**
     * @see android.view.ViewGroup#generateLayoutParams(AttributeSet)
     */
    @Override
    public LayoutParams generateLayoutParams( AttributeSet attrs ) {
        // Routes XML inflation through createLayoutParams so every inflated child gets
        // FixedColumnLayoutParams, starting with fixed false.
        return createLayoutParams( attrs );
    }


    /**
     * @see android.view.ViewGroup#generateLayoutParams(LayoutParams)
     */
    @Override
    protected LayoutParams generateLayoutParams( LayoutParams p ) {
        // Called by ViewGroup when checkLayoutParams rejects a child's params; wrapping them lets
        // the casts in measure, layout and the scans succeed.
        return convertLayoutParams( p );
    }


    /**
     * @see android.view.View#View(Context, AttributeSet, int)
     */
    public FixedColumnRowLayout( Context context, AttributeSet attrs, int defStyle ) {
        super ( context, attrs, defStyle );
    }

    /**
     * Subtracted from the left edge of each non-fixed child in onLayout, but only while at least
     * one visible fixed child exists; otherwise it is ignored.
     */
    private int scrollOffset;

    /**
     * Added to the left of each fixed child and to the widest fixed cell when measuring, e.g. a
     * fixed cell of 800 with extraWidth 100 gives 900 before resolveSize.
     */
    private int extraWidth;

    /**
     * Exact width given to non-fixed MATCH_PARENT children and the lower bound for the row width;
     * 0 makes onMeasure read the default display width and keep it.
     */
    private int screenWidth;


    /**
     * No layout is requested here; the value is used at the next onLayout.
     */
    public void setScrollOffset( int scrollOffset ) {
        this.scrollOffset = scrollOffset;
    }


    public void setExtraWidth( int extraWidth ) {
        this.extraWidth = extraWidth;
    }


    public void setScreenWidth( int screenWidth ) {
        this.screenWidth = screenWidth;
    }

    /**
     * Determines whether columns are scrollable or not.
     */
    private boolean scrollable = true;


    public void setScrollable( boolean scrollable ) {
        this.scrollable = scrollable;
    }

    /**
     * @see android.view.View#View(Context, AttributeSet)
     */
    public FixedColumnRowLayout( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }


    /**
     * Instantiates a new layout params from attributes
     *
     * @param attrs Attributes
     *
     * @return Layout params
     *
     * @see android.view.ViewGroup.MarginLayoutParams#MarginLayoutParams(Context, AttributeSet)
     * @see android.view.ViewGroup.MarginLayoutParams
     */
    public FixedColumnLayoutParams createLayoutParams( AttributeSet attrs ) {
        // The fixed flag is not read from attrs, so it starts false.
        return new FixedColumnLayoutParams ( getContext(), attrs );
    }


    /**
     * Instantiates a new layout params from source params
     *
     * @param source Source params
     *
     * @return Fixed column layout params
     *
     * @see android.view.ViewGroup.MarginLayoutParams #MarginLayoutParams(android. view.ViewGroup.LayoutParams)
     */
    protected FixedColumnLayoutParams convertLayoutParams( LayoutParams source ) {
        return new FixedColumnLayoutParams ( source );
    }


    @Override
    protected boolean checkLayoutParams( ViewGroup.LayoutParams p ) {
        // Measure, layout and scrolling cast to FixedColumnLayoutParams, so any other params are
        // converted through generateLayoutParams.
        return p instanceof FixedColumnLayoutParams;
    }

    private Paint paint = null;


    /**
     * Calculates column width and height, and applies it to each cell view
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int count = getChildCount();
        int maxWidthOfFixedCells = 0;
        int maxWidthOfScrollableCells = 0;
        int maxHeightOfCell = 0;
        int maxRowHeight = 0;
        boolean noFixedColumns = hasNoFixedColumns();
        // Cleared so the first non-fixed child found in this pass replaces any stale reference.
        firstScrollableChild = null;

        // An UNSPECIFIED spec of size 0, reused for any width or height without a positive size,
        // so such a child measures to its content.
        int parentHeightSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
        // Read once and kept, so a later display change is not picked up unless setScreenWidth is
        // called.
        if ( screenWidth == 0 ) {
            screenWidth = ( (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay().getWidth();
        }

        int parentWidthSpec = View.MeasureSpec.makeMeasureSpec( screenWidth, View.MeasureSpec.EXACTLY );
        for ( int i = 0; i < count; i++ ) {
            View child = getChildAt( i );
            if ( child.getVisibility() != GONE ) {
                FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
                boolean isFixed = lp.isFixed();
                int widthSpec;
                // Only a non-fixed MATCH_PARENT child gets the exact screen width; other widths
                // here are unspecified, so a positive width on a fixed child is ignored when
                // measuring.
                if ( isFixed || lp.width <= 0 ) {
                    // check whether width is specified.
                    widthSpec = ( !isFixed && lp.width == LayoutParams.MATCH_PARENT ) ? parentWidthSpec : parentHeightSpec;
                } else {
                    widthSpec = View.MeasureSpec.makeMeasureSpec( lp.width, View.MeasureSpec.EXACTLY );
                }

                int heightSpec;
                // check whether height is specified.
                if ( lp.height > 0 ) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec( lp.height, View.MeasureSpec.EXACTLY );
                } else {
                    heightSpec = parentHeightSpec;
                }

                child.measure( widthSpec, heightSpec );

                // Margins are counted in the cell size, so both the width maxima and the row
                // heights include them.
                int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

                if ( isFixed ) {
                    maxWidthOfFixedCells = Math.max( width, maxWidthOfFixedCells );
                } else {
                    // This remembers the first visible non-fixed child of this measure pass. It is
                    // cleared at the start of each pass, so it follows removed or hidden children.
                    if ( firstScrollableChild == null ) {
                        firstScrollableChild = child;
                    }
                    maxWidthOfScrollableCells = Math.max( width, maxWidthOfScrollableCells );
                }
                // Fixed children only raise the running row height; the next non-fixed child
                // closes the row and adds it to the total. Example: fixed 40 high, non-fixed 50,
                // non-fixed 30 gives 50 + 30 = 80; a fixed child after the last non-fixed one adds
                // nothing.
                maxRowHeight = Math.max( height, maxRowHeight );
                if ( !isFixed ) {
                    maxHeightOfCell += maxRowHeight;
                    maxRowHeight = 0;
                }
            }
        }

        int maxWidth;
        // The row is at least as wide as the screen. With no fixed columns it is as wide as the widest
        // scrollable cell; otherwise as the widest fixed cell plus extraWidth, whatever the scrollable cells measure.
        if ( noFixedColumns ) {
            // This branch takes the width from UiUtils.getScreenWidth rather than the screenWidth
            // field.
            int parentWidth = UiUtils.getScreenWidth( getContext() );
            maxWidth = Math.max( maxWidthOfScrollableCells, parentWidth );
        } else {
            // Example: widest fixed 300 plus extraWidth 100 against screenWidth 720 gives 720.
            maxWidth = Math.max( maxWidthOfFixedCells + extraWidth, screenWidth );
        }
        // resolveSize lets the parent's spec cap or replace these computed sizes.
        setMeasuredDimension( resolveSize( maxWidth, widthMeasureSpec ), resolveSize( maxHeightOfCell, heightMeasureSpec ) );
    }


    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        int count = getChildCount();
        int paddingLeft = getPaddingLeft();
        int extraWidth = this.extraWidth;
        // Rows follow the grouping of onMeasure: rowTop advances only after a non-fixed child, by
        // the tallest margin-inclusive cell of its row, so fixed children share the top of the
        // non-fixed child after them.
        int rowTop = 0;
        int maxRowHeight = 0;
        boolean noFixedColumns = hasNoFixedColumns();
        int extraLefPadding = getPaddingLeft();
        for ( int i = 0; i < count; i++ ) {
            View child = getChildAt( i );
            if ( child.getVisibility() != GONE ) {
                FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                boolean childIsFixed = lp.isFixed();
                // Stretched to at least screenWidth even when measured narrower, so its bounds can
                // exceed its measured width.
                if ( !childIsFixed && ( lp.width == LayoutParams.MATCH_PARENT ) ) {
                    childWidth = Math.max( childWidth, screenWidth );
                }

                int horizontalMargin = 0;
                // Example: padding 8, leftMargin 4, extraWidth 100 put a fixed child at 8 + 4 +
                // 100 + 8 = 120, the left padding counted twice; a non-fixed child with padding 8,
                // margin 0 and scrollOffset 50 lands at -42.
                if ( childIsFixed ) {
                    horizontalMargin += noFixedColumns ? extraLefPadding : extraWidth + extraLefPadding;
                } else {
                    horizontalMargin += noFixedColumns ? 0 : -scrollOffset;
                }
                int childLeft = paddingLeft + lp.leftMargin + ( horizontalMargin );
                int childTop = rowTop + lp.topMargin;

                child.layout( childLeft, childTop, childLeft + childWidth, childTop + childHeight );

                maxRowHeight = Math.max( childHeight + lp.topMargin + lp.bottomMargin, maxRowHeight );
                if ( !childIsFixed ) {
                    // Set only if still null, so the child chosen during onMeasure stands.
                    if ( firstScrollableChild == null ) {
                        firstScrollableChild = child;
                    }
                    rowTop += maxRowHeight;
                    maxRowHeight = 0;
                }
            }
        }
    }


    /**
     * Scans from the last child and stops at the first visible fixed one; GONE children are
     * skipped, so an empty or all-GONE layout reports true.
     */
    boolean hasNoFixedColumns() {
        boolean noFixedColumns = true;
        for ( int i = getChildCount() - 1; i >= 0; i-- ) {
            View v = getChildAt( i );
            if ( v.getVisibility() != GONE ) {
                FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();
                if ( lp.isFixed() ) {
                    noFixedColumns = false;
                    break;
                }
            }
        }
        return noFixedColumns;
    }


    @Override
    protected void dispatchDraw( Canvas canvas ) {
        super.dispatchDraw( canvas );
    }


    @SuppressWarnings( { "UnusedDeclaration" } )
    @Override
    protected boolean drawChild( Canvas canvas, View child, long drawingTime ) {
        return super.drawChild( canvas, child, drawingTime );
    }

    /**
     * First non-fixed, non-GONE child of the latest measure pass; read by getFixedWidth.
     */
    private View firstScrollableChild;


    /**
     * Measured width, margins excluded, of the first non-fixed child; 0 before any measure or when
     * there is none.
     */
    public int getFixedWidth() {
        return firstScrollableChild != null ? firstScrollableChild.getMeasuredWidth() : 0;
    }


    /**
     * Tells all non-fixed columns to translate their X coordinates.
     *
     * @param dx The amount to scroll the columns by.
     */
    public void scrollChildrenBy( int dx ) {
        // We walk the set of child views and asks each
        // non-fixed column to translate every cell by dx

        int childCount = getChildCount();
        // offsetLeftAndRight shifts views without a layout pass, so the next onLayout recomputes
        // positions from scrollOffset and these shifts last only until then unless scrollOffset
        // matches them.
        for ( int i = 0; i < childCount; i++ ) {
            View v = getChildAt( i );
            if ( v.getVisibility() != GONE ) {
                FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();
                boolean fixed = lp.isFixed();
                if ( !fixed ) {
                    //  Move the column by dx pixels
                    v.offsetLeftAndRight( dx );
                }
            }
        }
    }


    @Override
    public void onToggled( boolean next ) {
        // Only VISIBLE children are told, so INVISIBLE ones miss the toggle as well as GONE ones;
        // nothing here changes on a toggle itself.
        int childCount = getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            View v = getChildAt( i );
            if ( v.getVisibility() == View.VISIBLE && ( v instanceof ToggleListener ) ) {
                ( (ToggleListener) v ).onToggled( next );
            }
        }
    }

    /**
     * Uses laid-out widths from getWidth, so it is 0 before the first layout; only fixed children
     * count, margins included, and 0 is returned when there are none.
     */
    public int getHorizontalScrollRange() {
        int maxWidth = 0;
        for ( int i = getChildCount() - 1; i >= 0; i-- ) {
            View v = getChildAt( i );
            if ( v.getVisibility() != GONE ) {
                FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();
                if ( lp.isFixed() ) {
                    int currentWidth = v.getWidth() + lp.leftMargin + lp.rightMargin;
                    maxWidth = Math.max( currentWidth, maxWidth );
                }
            }
        }
        return maxWidth;
    }


    /**
     * The view's params must already be FixedColumnLayoutParams, which holds once it is added to
     * this layout; otherwise the cast throws ClassCastException. The flag takes effect at the next
     * measure and layout.
     */
    public static void markAsFixed( View view ) {
        ( (FixedColumnLayoutParams) view.getLayoutParams() ).setFixed( true );
    }


    /**
     * Largest right edge plus right margin among visible fixed children, in this layout's
     * coordinates; -1 when there is none.
     */
    public int getScrollableRight() {
        int right = -1;
        for ( int index = getChildCount() - 1; index >= 0; index-- ) {
            View child = getChildAt( index );
            if ( child.getVisibility() == GONE ) {
                continue;
            }

            FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
            if ( lp.isFixed() ) {
                right = Math.max( ( child.getRight() + lp.rightMargin ), right );
            }
        }
        return right;
    }


    /**
     * Reports the flag set by setScrollable, true by default; nothing else in this class reads it.
     */
    @Override
    public boolean isScrollable() {
        return scrollable;
    }
}
