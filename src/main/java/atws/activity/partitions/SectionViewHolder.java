/*
 * Binds a top-level section row of the partitioned portfolio. It sets the heading, a background
 * tinted by the section's P&L color, the P&L and market value titles, and an expandable details
 * panel with account values and optional greeks. Child views are looked up on first use and cached
 * in fields, and a nested DetailsValuesHolder fills the details panel. Tapping the details area
 * toggles the section's details flag and asks the enclosing recycler's adapter to apply the
 * section and redraw. The first bind anywhere measures the row to set the shared static
 * RowsAnimation.frameOverride. resolveRowView returns the details view only while the row has an
 * animation.
 */
package atws.activity.partitions;

import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;

import atws.activity.partitions.BasePartitionPortfolioRowViewHolder.PartitionRowViews;
import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioLogic;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedPortfolioRow.SectionData;
import atws.shared.activity.partitions.PartitionedRowValues;
import atws.shared.activity.partitions.PartitionedRowValues.RowField;
import atws.shared.activity.partitions.RowType;
import atws.shared.activity.partitions.RowsAnimation;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.BlockingTouchListener;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.UiUtils;
import atws.activityhelper.ActivityHelper;

/**
 * Holder for a section row of the partitioned portfolio.
 */
class SectionViewHolder extends BaseSectionViewHolder
{
  /**
   * The details container, found once by getLoadingView; the base hooks and the tap handler use
   * it.
   */
  private View m_loadingView;

  /**
   * Heading text view, looked up on first bind and reused.
   */
  private AdjustableTextView m_acctView;

  private DetailsValuesHolder m_detailsValues;

  private TextView m_plTitle;

  // cached theme window background color, -1 until resolved
  private int m_windowBackgroundColor = -1;

  /**
   * Fixed part of the row; createCell returns it for every position.
   */
  private final View m_fixedRow;


  SectionViewHolder( View itemView )
  {
    super( itemView );
    m_fixedRow = itemView.findViewById( R.id.pp_section_row_fixed );
  }

  @Override
  public View createCell( View itemView, int pos )
  {
    return m_fixedRow;
  }

  @Override
  protected void applyExpansion( PartitionRowViews rowViews, RowsAnimation animation, float layoutHeightRatio )
  {
    // A ratio of 0 hides the views and any other ratio shows them; for example, 0.5 partway
    // through an animation keeps them visible.
    int newVis = layoutHeightRatio == 0 ? View.GONE : View.VISIBLE;

    // only change visibility when it differs
    int currentVisibility = rowViews.getVisibility2();
    if( newVis != currentVisibility )
      rowViews.setVisibility( newVis );
  }

  @Override
  protected void applyRowState( PartitionRowViews rowViews, RowsAnimation animation, PartitionedPortfolioRow row )
  {
    // The animation and row arguments are not used; the details view is handed over together with
    // its current layout height.
    View v = getLoadingView();
    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
    rowViews.setSingleView( v, layoutParams, layoutParams.height );
  }

  @Override
  protected View resolveRowView( final PartitionedPortfolioRow row, RowType type )
  {
    final PartitionedPortfolioRow.SectionData section = row.getSection();

    bindSection( section );

    // The price color is derived from the section's P&L text and drives both the tint and the
    // drawable below.
    int color = UiUtils.getPriceColor( section.getPl(), itemView.getContext() );

    // Resolved once per holder on the first bind, since -1 marks it as not yet read.
    if( m_windowBackgroundColor == -1 )
      m_windowBackgroundColor = UiUtils.getThemeColorForView( itemView, android.R.attr.windowBackground );
    // A fraction of 0.07 gives a fill that is 93% window background and 7% P&L color.
    final int colorBackFinal = ColorUtils.blendARGB( m_windowBackgroundColor, color, 0.07F );
    m_fixedRow.setBackgroundDrawable( new SectionBackgroundDrawable( colorBackFinal, color ) );

    if( m_acctView == null )
      this.m_acctView = (AdjustableTextView) itemView.findViewById( R.id.acct );
    // The heading goes through notNull before display and before the privacy-mode adjustment.
    String text = AppLog.notNull( section.getHeading() );
    m_acctView.setText( text );
    PrivacyModeTextView.adjustPrivacyModeForAccount( m_acctView, text );

    String plValue = section.getPl();
    if( m_plTitle == null ) {
      m_plTitle = (TextView) itemView.findViewById( R.id.pl_title );
    }
    m_plTitle.setText( PartitionedPortfolioLogic.getPlTitle( true ) );
    // Whether the P&L title is visible depends on whether the section has a P&L value.
    ActivityHelper.setViewVisibleOrInvisible( m_plTitle, plValue != null );

    // details
    final View detailsView = getLoadingView();

    // A new listener replaces the previous one on every bind, so a tap always acts on the row
    // bound last to this recycled holder.
    detailsView.setOnTouchListener( new BlockingTouchListener( detailsView )
    {
      @Override
      protected void onTap()
      {
        // The debug line is written only while Control reports authentication in progress; the
        // layout toggle runs regardless.
        if( Control.isAuthenticating() )
          AppLog.debug( "onDetailsClick()" );
        applyRowLayout( detailsView, row );
      }
    } );

    // frameOverride is static and shared by all holders, so it is set by the first section bound.
    // The details view is hidden first so the measurement covers only the rest of the row. For
    // example, a measured height of 200 gives 200 * 3 / 5 = 120. The details visibility is set
    // again further down, so hiding it here only affects the measurement.
    if( RowsAnimation.frameOverride == null ) {
      // init frameOverride once
      detailsView.setVisibility( View.GONE );
      // Unspecified specs let the row take its natural height.
      itemView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
      RowsAnimation.frameOverride = itemView.getMeasuredHeight() * 3 / 5;
    }

    // Built once per holder and rebound with each section.
    if( m_detailsValues == null ) {
      m_detailsValues = new DetailsValuesHolder( itemView );
    }
    m_detailsValues.bind( section );

    // marketValueTitleView is inherited and cached after the first lookup.
    if( marketValueTitleView == null )
      marketValueTitleView = (TextView) itemView.findViewById( R.id.mkt_val_title );

    ActivityHelper.setViewVisibleOrGone( marketValueTitleView, section.getMarketValue() != null );

    ActivityHelper.setViewVisibleOrGone( detailsView, section.isExpanded() );

    RowsAnimation animation = row.getAnimation();
    // The result is non-null only when the row carries an animation. In that case the details view
    // is returned and its height is left as is.
    if( animation == null ) {
      // reset section height when there is no animation
      detailsView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    return animation == null ? null : detailsView;
  }

  private View getLoadingView()
  {
    if( m_loadingView == null )
      m_loadingView = itemView.findViewById( R.id.details );
    return m_loadingView;
  }

  /**
   * Caches the details text views. The account values are looked up under the details body, while
   * the greeks and their containers are looked up under the root.
   */
  public static class DetailsValuesHolder
  {
    private final View detailsHeader;
    private final View detailsBody;

    private final TextView netLiqValue;
    private final TextView mntMngValue;
    private final TextView unrlzdValue;
    private final TextView exLiqValue;
    private final TextView smaValue;
    private final TextView rlzdValue;

    private final TextView deltaValue;
    private final TextView vegaValue;
    private final TextView thetaValue;

    private final View deltaThetaContainer;

    private final View deltaContainer;
    private final View thetaContainer;
    private final View vegaContainer;

    DetailsValuesHolder( View root )
    {
      detailsBody = root.findViewById( R.id.details_body );
      netLiqValue = (TextView) detailsBody.findViewById( R.id.netLiqValue );
      mntMngValue = (TextView) detailsBody.findViewById( R.id.mntMngValue );
      unrlzdValue = (TextView) detailsBody.findViewById( R.id.unrlzdValue );
      exLiqValue = (TextView) detailsBody.findViewById( R.id.exLiqValue );
      smaValue = (TextView) detailsBody.findViewById( R.id.SMAValue );
      rlzdValue = (TextView) detailsBody.findViewById( R.id.rlzdValue );

      deltaValue = (TextView) root.findViewById( R.id.deltaValue );
      vegaValue = (TextView) root.findViewById( R.id.vegaValue );
      thetaValue = (TextView) root.findViewById( R.id.thetaValue );

      deltaThetaContainer = root.findViewById( R.id.delta_theta_container );

      deltaContainer = root.findViewById( R.id.delta_container );
      thetaContainer = root.findViewById( R.id.theta_container );
      vegaContainer = root.findViewById( R.id.vega_container );

      detailsHeader = root.findViewById( R.id.details_header );
    }

    public void bind( SectionData dataHolder )
    {
      updateHeader( dataHolder );

      final boolean showDetails = dataHolder.isDetailsExpanded();
      // This starts from the setting. When details are expanded, it is narrowed to whether any
      // greek has a value. When details are collapsed, the greeks container follows the setting
      // alone. Example: setting on, delta non-empty, theta and vega empty gives a shown container
      // with only the delta cell visible.
      boolean showDeltaTheta = ApplicationSettings.instance.isPortfolioShowDeltaTheta2();

      ActivityHelper.setViewVisibleOrGone( detailsBody, showDetails );
      // Same check as showDetails; the values are only bound while the body is shown.
      if( dataHolder.isDetailsExpanded() ) {
        final PartitionedRowValues fields = dataHolder.getFields();
        bindValue( netLiqValue, fields.getNetLiquidation() );
        bindValue( mntMngValue, fields.getMaintenanceMargin() );
        bindValue( unrlzdValue, fields.getUnrealizedPnl() );
        bindValue( exLiqValue, fields.getExcessLiquidity() );
        bindValue( smaValue, fields.getSma() );
        bindValue( rlzdValue, fields.getRealizedPnl() );

        if( showDeltaTheta ) {
          final PartitionedRowValues.RowField delta = fields.getDelta();
          final PartitionedRowValues.RowField theta = fields.getTheta();
          final PartitionedRowValues.RowField vega = fields.getVega();

          // the container is shown only if any of the greeks has a value
          showDeltaTheta = AppLog.isNotEmpty( delta.getValue() ) || AppLog.isNotEmpty( theta.getValue() ) || AppLog.isNotEmpty( vega.getValue() );

          ActivityHelper.setViewVisibleOrInvisible( deltaContainer, AppLog.isNotEmpty( delta.getValue() ) );
          ActivityHelper.setViewVisibleOrInvisible( thetaContainer, AppLog.isNotEmpty( theta.getValue() ) );
          ActivityHelper.setViewVisibleOrInvisible( vegaContainer, AppLog.isNotEmpty( vega.getValue() ) );

          bindValue( deltaValue, fields.getDelta() );
          bindValue( thetaValue, fields.getTheta() );
          bindValue( vegaValue, fields.getVega() );
        }
      }

      ActivityHelper.setViewVisibleOrGone( deltaThetaContainer, showDeltaTheta );
    }

    private static void bindValue( TextView textView, RowField field )
    {
      String value = field.getValue();
      String valueStr = AppLog.notNull( value );
      textView.setText( valueStr );

      // only numeric values are colored
      if( field.isNumeric() ) {
        // The color comes from the same text that is displayed, after notNull.
        textView.setTextColor( UiUtils.getPriceColor( valueStr, textView.getContext() ) );
      }
    }

    void updateHeader( SectionData dataHolder )
    {
      boolean hasDetails = dataHolder.isDetailsExpanded();
      // The header is the inverse of the body: it is visible while details are collapsed and gone
      // once they are expanded.
      detailsHeader.setVisibility( hasDetails ? View.GONE : View.VISIBLE );
    }
  }

  private void applyRowLayout( View v, PartitionedPortfolioRow row )
  {
    AppLog.info( "details_header click for row " + row );
    // Taps on a collapsed section are logged and ignored, so details only toggle on expanded
    // sections.
    if( !row.getSection().isExpanded() ) {
      AppLog.info( " onDetailsClick ignored - row is collapsed: " + row );
      return;
    }

    SectionData data = row.getSection();
    // The details flag is toggled and the header updated at once, without waiting for the adapter
    // redraw.
    data.toggleDetails();

    m_detailsValues.updateHeader( data );

    // If no enclosing recycler is found, only the header changes. Otherwise its adapter is cast to
    // PartitionedPortfolioAdapter, the section is applied, and the whole data set is redrawn.
    OneWayScrollPaceableRecyclerView scrollView = OneWayScrollPaceableRecyclerView.findChildParent( v );
    if( scrollView != null ) {
      PartitionedPortfolioAdapter adapter = (PartitionedPortfolioAdapter) scrollView.getAdapter();
      adapter.applySection( data );
      scrollView.getAdapter().notifyDataSetChanged();
    }
  }

  @Override
  public String toString()
  {
    return "SectionViewHolder";
  }
}
