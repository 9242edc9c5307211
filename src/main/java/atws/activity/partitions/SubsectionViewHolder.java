/*
 * Holds a subsection row. It binds the subsection data through the base class and returns the
 * whole item view from resolveRowView. During a collapse it hides the views and restores
 * wrap_content height once the ratio reaches zero. It re-parents the header containers only for
 * the first row of an animation.
 */
package atws.activity.partitions;

import android.view.View;
import android.view.ViewGroup;

import atws.activity.partitions.BasePartitionPortfolioRowViewHolder.PartitionRowViews;
import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.RowType;
import atws.shared.activity.partitions.RowsAnimation;

class SubsectionViewHolder extends BaseSectionViewHolder
{


  @Override public View createCell( View itemView, int pos )
  {
    // The same fixed view, pp_subsection_row_fixed, is returned for every position.
    return m_fixedRow;
  }

  private final View m_fixedRow;

  public SubsectionViewHolder( View itemView )
  {
    super( itemView );
    m_fixedRow = itemView.findViewById( R.id.pp_subsection_row_fixed );
  }

  @Override
  protected void applyExpansion( PartitionRowViews rowViews, RowsAnimation animation, float layoutHeightRatio )
  {
    // While expanding, visibility and height are left untouched; only collapsing or other
    // non-expanding animations change them.
    if( !animation.isExpanding() ) {
      int newVis = layoutHeightRatio == 0 ? View.GONE : View.VISIBLE;

      // only change visibility when it differs
      int curVis = rowViews.getVisibility2();
      if( newVis != curVis )
        rowViews.setVisibility( newVis );

      // a collapsed row goes back to wrap_content
      if( layoutHeightRatio == 0 ) {
        rowViews.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
      }
    }
  }

  @Override
  protected void applyRowState( PartitionRowViews rowViews, RowsAnimation animation, PartitionedPortfolioRow row )
  {
    // Only the animation's first row re-parents the header containers. The layout height is passed
    // as the value named oldTopMargin.
    if( animation.getFirstRow() == row ) {
      ViewGroup.LayoutParams layoutParams = fixedHeaderContainer.getLayoutParams();
      int oldTopMargin = layoutParams.height;
      rowViews.addView( fixedHeaderContainer, scrollableHeaderContainer, layoutParams, oldTopMargin );
    }
  }

  @Override
  protected View resolveRowView( PartitionedPortfolioRow row, RowType type )
  {
    bindSection( row.getSubsection() );
    return itemView;
  }
}
