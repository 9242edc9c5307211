/*
 * Builds and updates the chart toolbar from views in the root layout: the period tab strip, an
 * optional settings gear, an optional standalone chart-trader button and a title shown only in
 * converter mode. Selecting a tab reports the tab's tag key to ChartActionListener.onLabelClicked.
 * setTabs and updateTitle post their work to run later on the view's thread, so their arguments
 * are captured and applied after the calls return. During programmatic tab changes the tab
 * listener is detached and then reattached, so rebuilding or reselecting tabs does not report a
 * click.
 */
package atws.shared.chart;

import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.UiUtils;

import java.util.List;

public class ChartToolbar2
{
	private final View m_toolbarView;
	private final TabLayout m_tabLayout;
	private final View m_chartTraderButton;
	private final TextView m_titleView;
	private final ViewGroup m_parent;
	/**
	 * Kept in a field so setTabs can remove this exact listener and restore it after changing
	 * tabs.
	 */
	private TabLayout.OnTabSelectedListener m_tabListener;
	/**
	 * Set once the chart-trader tooltip has been scheduled, or preset when the stored counter says
	 * the hint is no longer needed.
	 */
	private boolean m_chartTraderHintShown;

	ChartToolbar2( final ViewGroup parent, final View rootView, final ChartActionListener listener, final ChartView.ChartMode chartMode, final Runnable simpleChartTrader, final ContractRecord contract, boolean needSettings )
	{
		m_parent = parent;

		m_tabListener = new TabLayout.OnTabSelectedListener()
		{
			public void onTabSelected( TabLayout.Tab tab )
			{
				// The tag is the content key assigned in setTabs, so the listener receives keys
				// rather than display labels.
				listener.onLabelClicked( tab.getTag().toString() );
			}

			public void onTabUnselected( TabLayout.Tab tab )
			{
			}

			public void onTabReselected( TabLayout.Tab tab )
			{
			}
		};

		m_toolbarView = rootView.findViewById( AppResources.ViewIds.chart_toolbar );

		m_tabLayout = ( TabLayout ) rootView.findViewById( AppResources.ViewIds.chart_toolbar_tab );
		m_tabLayout.setOnTabSelectedListener( m_tabListener );

		View settingsBtn = rootView.findViewById( AppResources.ViewIds.chart_toolbar_settings );
		if( !needSettings )
		{
			UiUtils.setVisibleOrGone( settingsBtn, false );
		}
		else
		{
			settingsBtn.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View view )
				{
					listener.onGearClicked();
				}
			} );
		}

		boolean allowStandaloneChartTrading = Control.getInstance().stopAuth().isAskIbotInOe();
		boolean isSupportedContract = ChartTraderModel.isSupportedContract( contract );
		// The standalone button is wired only in chartTrader mode, when the permission check
		// passes and the contract is supported; all three must hold.
		boolean showStandaloneChartTrader = chartMode == ChartView.ChartMode.chartTrader && allowStandaloneChartTrading && isSupportedContract;
		if( showStandaloneChartTrader )
		{
			m_chartTraderButton = rootView.findViewById( AppResources.ViewIds.chart_trader );
			m_chartTraderButton.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View view )
				{
					simpleChartTrader.run();
				}
			} );
			// A counter of 3 or more suppresses the tooltip. For example, a counter of 2 lets the
			// first setTabs call with a non-empty trader key show it once.
			m_chartTraderHintShown = ApplicationSettings.instance.getContractDetailsShownCounter() >= 3;
		}
		else
		{
			// A null button tells setTabs to skip all chart-trader button handling.
			m_chartTraderButton = null;
			AppLog.info( "do not show standalone chart trader: mode=" + chartMode.name() + "; allowStandaloneChartTrader=" + allowStandaloneChartTrading + "; isSupportedContract=" + isSupportedContract );
		}

		m_titleView = ( TextView ) rootView.findViewById( AppResources.ViewIds.chart_title );
		boolean showTitle = chartMode == ChartView.ChartMode.converter;
		UiUtils.setVisibleOrGone( m_titleView, showTitle );
		if( showTitle )
		{
			updateTitle( contract );
		}
	}

	public int getToolbarHeight()
	{
		// Returns the layout-param height, which is the negative MATCH_PARENT or WRAP_CONTENT
		// constant rather than pixels if the layout uses one of those.
		return m_tabLayout.getLayoutParams().height;
	}

	public void setTabs( final String traderKey, final boolean showActive, final List<String> contentToShow, final boolean fullChartTabLabels, final String selectedKey )
	{
		m_tabLayout.post( new Runnable()
		{
			@Override public void run()
			{
				boolean needToResetSelection = false;
				if( m_chartTraderButton != null )
				{
					boolean showStandaloneChartTrader = AppLog.isNotEmpty( traderKey );

					// While loading, the button stays where it is but cannot be clicked; its
					// visibility is only updated when not loading.
					if( showActive )
					{
						m_chartTraderButton.setClickable( false );
					}
					else
					{
						m_chartTraderButton.setClickable( true );

						int chartTraderVisibility = m_chartTraderButton.getVisibility();
						UiUtils.setVisibleOrGone( m_chartTraderButton, showStandaloneChartTrader );
						int newChartTraderVisibility = m_chartTraderButton.getVisibility();

						// A selection reset is requested only when the button has just become
						// visible, not when it was already shown.
						if( showStandaloneChartTrader && chartTraderVisibility != newChartTraderVisibility )
						{
							needToResetSelection = true;
						}
					}

					if( showStandaloneChartTrader && !m_chartTraderHintShown )
					{
						Tooltip chartTraderTooltip = TooltipFactory.getInstance().getTooltip( m_parent.getContext(), TooltipType.CHART_TRADER, Gravity.TOP | Gravity.RIGHT );
						Tooltip.showWhenLaidOut( m_parent, chartTraderTooltip, m_chartTraderButton, 1500L );
						m_chartTraderHintShown = true;
					}
				}

				// Tabs are compared by count and then by tag at each index. For example, current
				// [1D,1W] against new [1D,1M] has the same count, but index 1 differs, so the
				// whole strip is rebuilt.
				boolean tabsChanged = contentToShow.size() != m_tabLayout.getTabCount();
				if( !tabsChanged )
				{
					for( int i = contentToShow.size() - 1; i >= 0; --i )
					{
						if( !contentToShow.get( i ).equals( m_tabLayout.getTabAt( i ).getTag() ) )
						{
							tabsChanged = true;
							break;
						}
					}
				}

				if( tabsChanged )
				{
					m_tabLayout.setOnTabSelectedListener( null );
					m_tabLayout.removeAllTabs();

					boolean itemSelected = false;
					for( int i = 0; i < contentToShow.size(); ++i )
					{
						final String key = contentToShow.get( i );
						// The label uses the translated period when full labels are requested or
						// no formatter exists for the key; otherwise it uses the formatter's short
						// label.
						TabLayout.Tab tab = m_tabLayout.newTab()
								.setCustomView( AppResources.LayoutIds.chart_tab_item )
								.setTag( key )
								.setText( fullChartTabLabels || ChartTabs.ChartTabLabelFormatter.find( key ) == null ? ChartPeriodHelper.translateChartPeriod( key ) : ChartTabs.ChartTabLabelFormatter.find( key ).getLabel() );
						// Only the first tab whose key equals selectedKey is selected; later
						// duplicates are added unselected.
						if( !itemSelected && key.equals( selectedKey ) )
						{
							itemSelected = true;
							m_tabLayout.addTab( tab, true );
						}
						else
						{
							m_tabLayout.addTab( tab, false );
						}
					}
					if( itemSelected )
					{
						AppLog.logWithFlag( "Tabs changed and there is a selected item (key to select = " + selectedKey + ", key set to select from = " + TextUtils.join( ",", contentToShow ) + ", isLoading = " + showActive + ")", true );
						// One-shot listener: it selects the current tab again after the next
						// layout pass and then unregisters itself.
						m_tabLayout.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
						{
							@Override public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
							{
								TabLayout tabLayout = ( TabLayout ) v;
								// reselect the selected tab once after the next layout pass
								tabLayout.getTabAt( tabLayout.getSelectedTabPosition() ).select();

								v.removeOnLayoutChangeListener( this );
							}
						} );
					}
					else
					{
						AppLog.warning( "Tabs changed, but nothing is selected in Chart's Toolbar (key to select = " + selectedKey + ", key set to select from = " + TextUtils.join( ",", contentToShow ) + ", isLoading = " + showActive + ")" );
					}
					// Reattached only after the rebuild, so the addTab(tab, true) selection above
					// never reaches onLabelClicked.
					m_tabLayout.setOnTabSelectedListener( m_tabListener );
				}
				else
				{
					int selectedPos = m_tabLayout.getSelectedTabPosition();
					// selectedKey must be non-null here, because equals is called on it.
					// Reselection happens when nothing is selected or the selected tab's tag
					// differs.
					if( selectedPos < 0 || !selectedKey.equals( m_tabLayout.getTabAt( selectedPos ).getTag() ) )
					{
						m_tabLayout.setOnTabSelectedListener( null );

						for( int i = m_tabLayout.getTabCount() - 1; i >= 0; --i )
						{
							TabLayout.Tab tab = m_tabLayout.getTabAt( i );
							// selects the last tab having the requested key
							if( tab.getTag().equals( selectedKey ) )
							{
								tab.select();
								break;
							}
						}

						// Still nothing selected means no existing tab carries selectedKey.
						if( m_tabLayout.getSelectedTabPosition() < 0 )
						{
							AppLog.warning( "Tabs are not changed, but nothing is selected in Chart's Toolbar (key to select = " + selectedKey + ", key set to select from = " + TextUtils.join( ",", contentToShow ) + ", isLoading = " + showActive + ")" );
						}
						else
						{
							AppLog.logWithFlag( "Tabs are not changed and there is a selected item in Chart's Toolbar (key to select = " + selectedKey + ", key set to select from = " + TextUtils.join( ",", contentToShow ) + ", isLoading = " + showActive + ")", true );
						}
						m_tabLayout.setOnTabSelectedListener( m_tabListener );
					}
					else if( needToResetSelection )
					{
						// standalone chart trader button became visible, reselect the current tab
						int tabIdx = m_tabLayout.getSelectedTabPosition();
						TabLayout.Tab selectedTab = m_tabLayout.getTabAt( tabIdx );
						if( selectedTab != null )
						{
							selectedTab.select();
						}
					}
				}
			}
		} );
	}

	void updateTitle( final ContractRecord contract )
	{
		// Posted so the text is set on the view's thread; it is applied only if the title view is
		// still attached to a window.
		m_toolbarView.post( new Runnable()
		{
			@Override public void run()
			{
				if( m_titleView.isAttachedToWindow() )
				{
					final String title = contract.getTitle();
					m_titleView.setText( AppLog.orEmpty( title ) );
					// The toolbar is re-laid out so its size follows the new title text.
					m_toolbarView.requestLayout();
				}
			}
		} );
	}
}
