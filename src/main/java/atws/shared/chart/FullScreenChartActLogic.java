/*
 * Runs a full-screen chart screen for a ChartActivityHost. init reads the selected contract from
 * the activity intent, builds a ChartContainer inside the full_screen_chart view, creates a header
 * panel for symbol, quote and market-data state, and makes sure a RecordDispatcher exists for
 * price and market-data fields. Quote updates reach the header through updateContract, and chart
 * cursor balloons swap the header between the quote views and the cursor price views. The
 * subscription field is filled only by getSubscription, which createChartView calls during init,
 * so init must run before createDialog. destroyChart nulls the chart, so later layout callbacks
 * and saveState skip it.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import java.util.TimeZone;

import app.control.Control;
import atws.shared.persistent.ApplicationSettings;
import app.control.ContractRecord;
import app.control.MessageType;
import app.control.MktDataAvailability;
import app.core.AppLog;
import app.order.ContractSummary;
import app.prompt.ContractInfo;
import atws.shared.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.options.SnapshotDialog;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.util.UiUtils;
import chart.TimeSeriesKey;
import fields.FieldIds;
import fields.FieldSet;

public class FullScreenChartActLogic {
    /**
     * Price and market-data field set requested by the RecordDispatcher created in init.
     */
    private final static FieldSet contract = new FieldSet( FieldIds.PRICE_FIELDS, FieldIds.MARKET_DATA_FIELDS );

    private ChartActivityHost host;
    private View rootView;
    private ContractRecord contract2;

    /**
     * Cached result of host.getISubscription(), refreshed on every getSubscription call.
     */
    private ChartSubscriptionSource subscription;
    private ChartContainer chartView;

    private ChartHeaderPanel headerPanel;
    /**
     * Theme colors resolved in init; updateQuote reads them, so they must be set before any quote
     * arrives.
     */
    private int negativeColor;
    private int positiveColor;
    private int naColor;
    private int frozenUpColor;
    private int frozenDownColor;
    private int frozenFgColor;

    public ContractRecord getContract() {
        return contract2;
    }

    /**
     * Header above the chart: shows symbol and exchange, the live quote (last price, change,
     * change percent, market-data status) and, while the chart balloon is visible, the cursor
     * price and time in place of the quote.
     */
    public class ChartHeaderPanel implements ChartView.BalloonListener {
        private final TextView symbolView;
        private final TextView lastPriceView;
        private final TextView changePriceView;
        private final TextView changePercentView;
        private final TextView mdAvailabilityView;
        private final View headerLayout;
        private final View mdContainer;
        private final TextView priceView;
        private final TextView timeView;
        private final TextView timeZoneView;

        /**
         * Text color the layout gives the last price, used again whenever the quote is not a
         * snapshot.
         */
        private final int lastPriceColor;
        private final View refreshIcon;
        private final View detailsIcon;

        private ChartHeaderPanel( Activity activity, ContractInfo blankRecord ) {
            final Window window = activity.getWindow();
            symbolView = (TextView)window.findViewById( R.id.symbol );
            lastPriceView = (TextView)window.findViewById( R.id.last_price );
            UiUtils.setContentDescriptionRes( lastPriceView, R.string.LAST_PRICE, "LAST_PRICE" );
            lastPriceColor = lastPriceView.getCurrentTextColor();
            changePriceView = (TextView)window.findViewById( R.id.change_price );
            UiUtils.setContentDescriptionRes( changePriceView, R.string.CHANGE_PRICE_FULL, "CHANGE_PRICE" );
            changePercentView = (TextView)window.findViewById( R.id.change_percent );
            UiUtils.setContentDescriptionRes( changePercentView, R.string.CHANGE_PERCENT, "CHANGE_PERCENT" );
            mdAvailabilityView = (TextView)window.findViewById( R.id.md_availability );
            UiUtils.setContentDescriptionRes( mdAvailabilityView, R.string.MD_AVAILABILITY, "MD_AVAILABILITY" );
            headerLayout = window.findViewById( R.id.window_header_layout );
            UiUtils.setContentDescriptionPair( headerLayout, null, "WINDOW_HEADER_LAYOUT" );
            mdContainer = headerLayout.findViewById( R.id.md_container );
            priceView = (TextView)window.findViewById( R.id.price );
            UiUtils.setContentDescriptionRes( priceView, R.string.PRICE, "PRICE" );
            timeView = (TextView)window.findViewById( R.id.time );
            UiUtils.setContentDescriptionRes( timeView, R.string.TIME, "TIME" );
            timeZoneView = (TextView)window.findViewById( R.id.time_zone );
            UiUtils.setContentDescriptionRes( timeZoneView, R.string.TIME_ZONE, "TIME_ZONE" );
            refreshIcon = window.findViewById( R.id.refresh_icon );
            detailsIcon = window.findViewById( R.id.details_icon );

            // Both icons open the same snapshot dialog for the current contract2, built from its
            // footer and gamma.
            View.OnClickListener detailsListener = new View.OnClickListener() {
                @Override public void onClick( View view ) {
                    SnapshotDialog.show( host.getActivity(), contract2.getFooter(), contract2.getGamma() );
                }
            };
            refreshIcon.setOnClickListener( detailsListener );
            detailsIcon.setOnClickListener( detailsListener );

            String symbolStr = blankRecord.getSymbol();
            symbolView.setText( symbolStr );
            UiUtils.setContentDescriptionPair( symbolView, symbolStr, "SYMBOL" );
            TextView exchangeView = (TextView)window.findViewById( R.id.exchange_label );
            String exchangeStr = blankRecord.getExchange();
            exchangeView.setText( exchangeStr );
            UiUtils.setContentDescriptionPair( exchangeView, exchangeStr, "EXCHANGE" );
            // Starts in quote mode with blank values; only the time zone is filled, with the
            // default zone's short standard-time name.
            setPricesVisible( false );

            lastPriceView.setText( "" );
            changePriceView.setText( "" );
            changePercentView.setText( "" );
            mdAvailabilityView.setText( "" );
            priceView.setText( "" );
            timeView.setText( "" );
            timeZoneView.setText( TimeZone.getDefault().getDisplayName( false, TimeZone.SHORT ) );
        }

        /**
         * The cursor views (price, time, time zone) and the quote views (last, change, percent,
         * market-data container) are mutually exclusive groups: true shows the cursor group and
         * removes the quote group from layout.
         */
        private void setPricesVisible( boolean visible ) {
            UiUtils.setVisibleOrGone( priceView, visible );
            UiUtils.setVisibleOrGone( timeView, visible );
            UiUtils.setVisibleOrGone( timeZoneView, visible );
            UiUtils.setVisibleOrGone( lastPriceView, !visible );
            UiUtils.setVisibleOrGone( changePriceView, !visible );
            UiUtils.setVisibleOrGone( changePercentView, !visible );
            UiUtils.setVisibleOrGone( mdContainer, !visible );
        }

        /**
         * Posts the work to the UI thread through the host activity, so callers on any thread can
         * use it; the quote's fields are read inside the runnable when it runs.
         */
        public void updateQuote( final ContractRecord quote ) {
            runOnUiThread( new Runnable() {
                @Override public void run() {
                    final String mktDataStr = quote.getMarketData();
                    boolean isSnapshot = MktDataAvailability.isSnapshot( mktDataStr );
                    int dataSource = quote.getDataCount();
                    lastPriceView.setTextColor( isSnapshot ? frozenFgColor : lastPriceColor );
                    lastPriceView.setText( UiUtils.shrinkTrailingCharsFor( UiUtils.formatQuoteValue( dataSource, quote.getLastPrice() ), dataSource ) );

                    String changeText = quote.getTitle();
                    int color;
                    // Change color: text starting with a letter gets naColor; otherwise a negative
                    // value gets the down color and anything else the up color, each switching to
                    // its frozen variant for snapshot data. The percent view uses the same color.
                    if( UiUtils.startsWithLetter( changeText ) ) {
                        color = naColor;
                    } else if( UiUtils.isNegative( changeText ) ) {
                        color = isSnapshot ? frozenDownColor : negativeColor;
                    } else {
                        color = isSnapshot ? frozenUpColor : positiveColor;
                    }
                    UiUtils.setTextWithColor( UiUtils.shrinkTrailingCharsFor( changeText, dataSource ), changePriceView, color );
                    String changePercent = AppLog.formatMessage( AppLog.notNull( quote.getSubtitle3() ) );
                    // Non-empty percent text is wrapped in parentheses, so 1.25 shows as (1.25);
                    // empty text stays empty.
                    if( !AppLog.isEmpty( changePercent ) ) changePercent = "(" + changePercent + ")";
                    UiUtils.setTextWithColor( changePercent, changePercentView, color );
                    mdAvailabilityView.setText( UiUtils.getPriceStatusText( quote, true ) );

                    // Icons show only when market data is permitted and the market-data string is
                    // null or at least two characters long: primary data shows the refresh icon,
                    // secondary data the details icon, anything else neither.
                    if( Control.getInstance().getServerInfo().isMdPermitted() ) {
                        if( mktDataStr == null || mktDataStr.length() >= 2 ) {
                            if( MktDataAvailability.isPrimary( mktDataStr ) ) {
                                refreshIcon.setVisibility( View.VISIBLE );
                                detailsIcon.setVisibility( View.GONE );
                            } else if( MktDataAvailability.isSecondary( mktDataStr ) ) {
                                refreshIcon.setVisibility( View.GONE );
                                detailsIcon.setVisibility( View.VISIBLE );
                            } else {
                                refreshIcon.setVisibility( View.GONE );
                                detailsIcon.setVisibility( View.GONE );
                            }
                        } else {
                            refreshIcon.setVisibility( View.GONE );
                            detailsIcon.setVisibility( View.GONE );
                        }
                    } else {
                        refreshIcon.setVisibility( View.GONE );
                        detailsIcon.setVisibility( View.GONE );
                    }
                    headerLayout.requestLayout();
                }
            } );
        }

        /**
         * Called as the chart balloon appears or hides; swaps the header groups and asks for a new
         * layout because the visible views change.
         */
        @Override public void onBalloonVisibilityChanged( boolean visible ) {
            setPricesVisible( visible );
            headerLayout.requestLayout();
        }

        /**
         * Copies the cursor label's value and title into the price and time views.
         */
        @Override public void onBalloonData( ChartRenderer.CursorLabel label ) {
            priceView.setText( AppLog.formatMessage( AppLog.notNull( label.getValue() ) ) );
            timeView.setText( label.getTitle() );
        }
    }

    /**
     * Order matters: colors are resolved first, and createChartView calls getSubscription, which
     * fills the subscription field that the dispatcher check below dereferences.
     */
    public void init( ChartActivityHost host, View view ) {
        Activity activity = host.getActivity();

        negativeColor = UiUtils.resolveThemeColor( activity, R.attr.negative );
        positiveColor = UiUtils.resolveThemeColor( activity, R.attr.positive );
        naColor = UiUtils.resolveThemeColor( activity, R.attr.na_color );
        frozenUpColor = UiUtils.resolveThemeColor( activity, R.attr.frozen_up );
        frozenDownColor = UiUtils.resolveThemeColor( activity, R.attr.frozen_down );
        frozenFgColor = UiUtils.resolveThemeColor( activity, R.attr.frozen_fg );

        this.host = host;
        this.rootView = view;
        Intent intent = activity.getIntent();
        // The intent must carry a ContractSelectedParcelable: its quote item feeds the header's
        // symbol and exchange, and createContractRequest gives the contract record used by the
        // chart and its dialogs.
        ContractSelectedParcelable parcel = ContractSelectedParcelable.fromIntent( intent );
        final ContractInfo blankRecord = parcel.getQuoteItem();
        contract2 = parcel.createContractRequest();
        final ViewGroup group = (ViewGroup)findView( R.id.full_screen_chart );
        chartView = createChartView( group );
        group.addView( chartView.getLayout() );
        headerPanel = new ChartHeaderPanel( host.getActivity(), blankRecord );

        // One-shot layout listener: it unregisters itself first so it runs once, then requests
        // another layout and posts the refresh and size update, so the group's width and height
        // are read after measurement.
        group.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                group.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                if( chartView == null ) {
                    // chart has already been destroyed
                    return;
                }
                group.requestLayout();
                group.post( new Runnable() {
                    @Override public void run() {
                        // refresh the chart once laid out, then apply the measured size
                        getSubscription().getChartActivity().refreshChart();
                        updateChartSize();
                    }
                } );
            }
        } );

        // A dispatcher is created only when the source has none, so an existing one is reused
        // rather than replaced.
        if( subscription.getSubscription() == null ) {
            RecordDispatcher subscr = new RecordDispatcher( this.host, contract );
            subscription.setSubscription( subscr );
        }
        // Routes balloon events from the chart view to the header panel.
        chartView.getChartView().balloonListener( headerPanel );
    }

    /**
     * Re-reads the source from the host on each call and caches it in the subscription field.
     */
    protected ChartSubscriptionSource getSubscription() {
        subscription = host.getISubscription();
        return subscription;
    }

    /**
     * Id 40 builds a ChartDataModel bound to the activity, only while the chart exists since the
     * dialog takes chartView; id 86 delegates to ChartPeriodHelper; any other id returns null.
     */
    public Dialog createDialog( int id, Bundle args ) {
        Activity activity = host.getActivity();
        if( id == 40 && chartView != null ) {
            ChartDataModel dialog = new ChartDataModel( activity, chartView, contract2, subscription.getConnection(), host.darkTheme() );
            dialog.setOwnerActivity( activity );
            return dialog;
        } else if( id == 86 ) {
            return ChartPeriodHelper.createStudySubscriptionDialog( args, activity );
        }
        return null;
    }

    /**
     * Re-applies settings to a ChartDataModel each time it is prepared; other dialogs are left as
     * they are.
     */
    public static void prepareDialog( int id, Dialog dialog ) {
        if( dialog instanceof ChartDataModel ) {
            ( (ChartDataModel)dialog ).applySettings();
        }
    }

    /**
     * Sizes the chart to the container's current width and height; skipped after destroyChart.
     */
    private void updateChartSize() {
        if( chartView == null ) return;
        ViewGroup group = (ViewGroup)findView( R.id.full_screen_chart );
        final int w = group.getWidth();
        final int h = group.getHeight();
        chartView.setChartSize( w, h );
    }

    /**
     * Nulling chartView is what makes the layout callback, updateChartSize, createDialog and
     * saveState skip the chart afterwards.
     */
    public void destroyChart() {
        if( chartView != null ) {
            chartView.destroy();
            chartView = null;
        }
    }

    public void updateContract( ContractRecord record ) {
        headerPanel.updateQuote( record );
    }

    private ChartContainer createChartView( ViewGroup group ) {
        final ChartSubscription chartActivity = getSubscription().getChartActivity();
        ChartContainer view = new ChartContainer( this.host.getActivity(), group, true, chartActivity, ChartView.ChartMode.chartTrader, contract2 ) {
            // Notifies the host when a bitmap arrives or when error text not containing loading is
            // set; an error of loading... is ignored while one of no data triggers the
            // notification. The && binds before the ||.
            @Override public void onChartData( TimeSeriesKey key, ChartPaintData newData ) {
                super.onChartData( key, newData );
                boolean hasNewData = newData.hasBitmap();
                String error = newData.getErrorText();
                if( hasNewData || error != null && !error.contains( "loading" ) ) {
                    FullScreenChartActLogic.this.host.baseNotifyOnData();
                }
            }

            // Hands the touched line to ChartLineClickHandler; its order action forwards price,
            // contract and side to the host, and the order id is only logged in debug mode.
            @Override public void onChartTouch( ChartTraderLine chartLine, MotionEvent motionEvent ) {
                ChartView chart = getChartView();
                ChartLineClickHandler.onChartLineSelect( new ChartLineClickHandler.OrderActions() {
                    @Override public Context getContext() {
                        return FullScreenChartActLogic.this.host.getActivity();
                    }

                    @Override public void placeOrder( Double price, ContractSummary contractRecord, Long orderId, MessageType newOrderSide ) {
                        if( ChartTraderModel.isDebug() ) {
                            AppLog.warn( "FullScreenChartActLogic.openOrderEditActivity: price=" + price + "; orderId=" + orderId + "; orderRecord=" + contractRecord + "; newOrderSide=" + newOrderSide );
                        }
                        FullScreenChartActLogic.this.host.openOrderEditActivity( price, contractRecord, newOrderSide );
                    }
                }, chartLine, motionEvent, chart );
            }

            // Chart trader stays enabled only when the authorization allows it and live orders are
            // set to show.
            @Override public void onSettingsChanged() {
                ChartSubscription activity = getChartSubscription();
                if( activity != null ) activity.updateChartEnabled( Control.getInstance().stopAuth().allowsChartTrader() && ApplicationSettings.instance.isShowLiveOrders() );
            }
        };
        // A click on the chart finishes the activity.
        view.setClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                closeActivity();
            }
        } );
        return view;
    }

    public ChartHost getChartView() {
        return chartView;
    }

    private View findView( int viewId ) {
        return rootView.findViewById( viewId );
    }

    protected void closeActivity() {
        host.getActivity().finish();
    }

    private void runOnUiThread( Runnable proc ) {
        host.getActivity().runOnUiThread( proc );
    }

    public void saveState( Bundle outState ) {
        if( chartView != null ) chartView.saveState( outState );
    }

    /**
     * Needs the chart to exist, since chartView is used here without the null check that saveState
     * makes.
     */
    public void restoreState( Bundle savedState ) {
        chartView.restoreState( savedState );
    }
}
