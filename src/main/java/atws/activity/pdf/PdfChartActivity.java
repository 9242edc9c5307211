/*
 * Shows a chart for the expiry chosen on the contract screen, with a market forecast row and a
 * custom forecast row below it. The expiry arrives as an intent extra. Chart edits made in
 * PdfChartView go back through the subscription as PdfModification requests. update() redraws from
 * the shared PdfContractController singleton, whose details decide whether forecast values or a
 * placeholder label are shown. onCreateGuarded must run before the other methods, because it
 * creates the chart view, the overlay and both forecast rows that they use; market data callbacks
 * are moved onto the UI thread before redrawing.
 */
package atws.activity.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;

import app.control.Control;

import atws.activity.base.BaseActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.NavMenuAware;
import atws.shared.localization.AppResources;

import pdf.PdfModification;
import pdf.PdfOrderData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PdfChartActivity extends BaseActivity<PdfChartSubscription> implements NavMenuAware {
	
	private PdfChartSubscription 	 m_subscription;
	private PdfMenuHandler 			 m_configLogic;
	private PdfChartView 			 m_chartView;
	private ChartCalloutView 		 m_chartOverlay;
	private ForecastRow 			 m_mktForecast;
	private ForecastRow 			 m_customForecast;
	/**
	 * Expiry string read from the "atws.intent.expiry" extra that PdfContractActivity.onNextBtn
	 * puts into the launching intent; null if the extra is absent.
	 */
	private String 					 m_expiry;
	
	public String expiry() { return m_expiry; }
	
	@Override public boolean allowNavMenu() 	{ return !Control.isDebugBuild(); }
	@Override public BaseSubscription.SubscriptionKey createSubscriptionKey() { return SubscriptionManager.pdfChartKey; }

	
	/**
	 * Resolves the subscription once: it reuses the one locateSubscription finds, otherwise
	 * creates a new one with the pdfChartKey, and caches the result in m_subscription for later
	 * calls.
	 */
	@Override
	protected PdfChartSubscription getSubscription() {
		if( m_subscription == null) {
			PdfChartSubscription s = locateSubscription();
			if( s != null) {
				m_subscription = s;
			} else {
				m_subscription = new PdfChartSubscription( this, createSubscriptionKey());
			}
		}
		return m_subscription;
	}
	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override protected void onCreateGuarded(Bundle savedInstanceState) {
    	setFullscreen();
		setDarkTheme();
		m_expiry = getIntent().getStringExtra( "atws.intent.expiry");
		// Called here so m_subscription is non-null before the change listener below reads the
		// field directly.
		getSubscription();
		
		int layoutId = R.layout.pdf_chart;
		ViewGroup layout = ActivityHelper.createLayout( this, layoutId, Control.isDebugBuild(),
				new ChartCalloutView( this));
        setContentView( layout);
        layout.setBackgroundColor( getResources().getColor( R.color.BLACK));
        
        // backListener
        ((Button) findViewById( R.id.header_to_left_of_label)).setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View v) { onBackPressed(); }
        });
        // nextListener
        ((Button) findViewById( R.id.header_to_right_of_label)).setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View v) { onNext(); }
        });
        m_chartView = (PdfChartView) findViewById( R.id.pdf_chart_area);
        m_chartOverlay = (ChartCalloutView) findViewById( R.id.pdf_chart_overlay);
        // The overlay is given the chart and also registered as the chart's data listener, so both
        // links exist before any data arrives.
        m_chartOverlay.setChartView( m_chartView);
        
        m_chartView.setDataListener( m_chartOverlay);
        
    	m_mktForecast = new ForecastRow( this, R.id.mkt_forecast, R.string.MARKET_FORECAST);
    	m_customForecast = new ForecastRow( this, R.id.custom_forecast, R.string.CUSTOM_FORECAST);
    	// Starts with the placeholder label visible and no overlay anchor until onResumeGuarded or
    	// update finds contract details.
    	showForecast( false);
        updateLegend();
        
        ((PdfChartView) findViewById( R.id.pdf_chart_area)).setChangeListener( new PdfChartView.ChangeListener() {
            @Override public void onChange( PdfModification res) {
                // Each chart edit becomes a new PDF request on the subscription.
                PdfChartActivity.this.m_subscription.requestPdf( res);
            }
        });
        m_configLogic = new PdfMenuHandler( this, R.id.options);
	}
	
	// Options

    /** Invoked during init to give the Activity a chance to set up its Menu. */
    @Override public boolean onCreateOptionsMenu( Menu menu) {
        return m_configLogic.inflateMenu( menu);
    }

    @Override public boolean onPrepareOptionsMenu( Menu menu) {
    	return m_configLogic.prepareMenu( menu);
    }
    
    /** Invoked when the user selects an item from the Menu. */
    @Override public boolean onOptionsItemSelected( MenuItem item) {
    	if( m_configLogic.onOptionsItemSelected( item) ) {
    		return true;
    	} else {
    		return super.onOptionsItemSelected( item);
    	}
    }
    
    
    /**
     * Fills the PRICE_ON string with the controller's symbol and selected symbol; with no details
     * an empty title is set, so a stale title is cleared.
     */
    public void updateLegend() {
    	PdfContractController controller = PdfContractController.getInstance();
    	if (controller.getDetails() != null) {
    		String title = AppResources.getFormattedString(R.string.PRICE_ON, controller.getSymbol(),
                    controller.getSelectedSymbol());
    		m_chartView.setChartTitle( title);
    	} else {
    		m_chartView.setChartTitle( "");
    	}
	}
    
    @Override protected void onResumeGuarded() {
    	super.onResumeGuarded();
    	PdfContractController controller = PdfContractController.getInstance();
    	PdfOrderData chartData = controller.getDetails();
    	AppLog.warn( "PdfChartActivity.onResumeGuarded() chartData=" + chartData);
    	showForecast( chartData != null);
    	if (chartData != null) {
	    	// The Handler is bound to the thread running onResume, so update() runs on that looper
	    	// 100 ms later, and only when details were present at resume time.
	    	new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
		        	update();
				}
			}, 100);
    	}
    }
    
    /**
     * true shows the forecast panel and hides the label, false does the reverse; INVISIBLE rather
     * than GONE keeps the layout space reserved either way. The callout overlay is anchored to the
     * custom forecast row only while the panel is shown.
     */
    private void showForecast( boolean show) {
    	findViewById( R.id.forecast_label).setVisibility( show ? View.INVISIBLE : View.VISIBLE);
    	findViewById( R.id.pdf_forecast).setVisibility( show ? View.VISIBLE : View.INVISIBLE);
    	View anchorView = findViewById( R.id.custom_forecast);
    	m_chartOverlay.setAnchorView( show ? anchorView : null);
    }
	
    /**
     * With details, the market row shows getGamma and getTheta, and the custom row shows
     * getUnderlyingPrice and getPrice, each replaced by the market value when null; e.g. a null
     * price with theta 0.25 shows 25.00% in both rows. Without details, both rows are zeroed and
     * the panel hidden, and the chart is cleared only while a single request is pending.
     */
    public void update() {
    	PdfContractController controller = PdfContractController.getInstance();
    	PdfOrderData chartData = controller.getDetails();
    	boolean chartLoading = controller.isSingleRequest();
    	AppLog.warn( "PdfChartActivity.update() chartLoading=" + chartLoading + "; chartData=" + chartData);
    	if( chartData != null) {
    		Double mktDelta = chartData.getGamma();
    		Double mktVol = chartData.getTheta();
    		m_mktForecast.setValues( mktDelta, mktVol);
    		Double customDelta = chartData.getUnderlyingPrice();
    		Double customVol = chartData.getPrice();
    		// The panel is shown only if at least one custom value is present, checked before the
    		// lines below replace the nulls.
    		showForecast( customDelta != null || customVol != null);
    		customDelta = customDelta != null ? customDelta : mktDelta;
    		customVol = customVol != null ? customVol : mktVol;
        	m_customForecast.setValues( customDelta, customVol);
    		m_chartView.refreshFromManager();
    		m_chartOverlay.updateBackground();
    	} else {
    		if( chartLoading) {
    			m_chartView.clearChart();
    			m_chartOverlay.updateBackground();
    		}
    		m_customForecast.setValues( 0D, 0D);
    		m_mktForecast.setValues( 0D, 0D);
    		showForecast( false);
    	}
    	updateLegend();
    }
    
	/**
	 * Drops any chart update still waiting after a failed request.
	 */
	public void onError() {
		m_chartView.clearPendingUpdate();
	}
	
	/**
	 * May be called off the UI thread, so the redraw is posted through runOnUiThread.
	 */
	public void onMktData() {
		runOnUiThread( new Runnable() {
            @Override public void run() {
            	m_chartView.redraw();
            }
        });
	}
    
    @Override public void onBackPressed() {
    	// When confirmBackIfNeeded returns true nothing happens here; only a false result finishes
    	// straight away.
    	if( getSubscription().confirmBackIfNeeded() == false) {
    		backConfirmed();
    	}
    }
    
    public void backConfirmed() {
		AppLog.info( "back confirmed - finish");
		finish();
    }
    
    public void onNext() {
    	// Moves on to PdfStrategiesActivity only when the subscription reports that a PDF is
    	// present.
    	if( getSubscription().ensurePdfPresent() ) {
            startActivity( new Intent( this, PdfStrategiesActivity.class));
        }
    }
    
    /**
     * Holds one forecast row's price and volume TextViews, found inside the included layout with
     * the given id, and shows its label in the head view.
     */
    private static class ForecastRow {
    	/**
    	 * US symbols force a dot as the decimal separator whatever the device locale; the percent
    	 * pattern multiplies by 100, so 0.1234 becomes "12.34%" and 101.5 becomes "101.50".
    	 */
    	private static final DecimalFormat priceFormat = new DecimalFormat( "0.00", new DecimalFormatSymbols( Locale.US));
    	private static final DecimalFormat percentFormat = new DecimalFormat( "0.00%", new DecimalFormatSymbols( Locale.US));
    	
    	private final TextView priceView;
    	private final TextView volumeView;
    	
    	public ForecastRow( PdfChartActivity activity, int baseViewId, int labelId) {
    		View view = activity.findViewById( baseViewId);
            ((TextView) view.findViewById(R.id.head)).setText(labelId);
            priceView = (TextView) view.findViewById( R.id.price);
            volumeView = (TextView) view.findViewById( R.id.vol);
            // Clears the background drawable of the row's block view.
            view.findViewById( R.id.block).setBackgroundDrawable( null);
    	}
    	
    	public void setValues( Double delta, Double vol) {
    		priceView.setText( priceFormat.format( delta));
    		volumeView.setText( percentFormat.format( vol));
    	}
    }
    
}
