/*
 * Callbacks for setting and reading prices by type, toggling chart trader and closing the right
 * panel.
 */
package atws.shared.chart;

public interface ChartPanelCallback {
    void setPrice( PriceType priceType, double price );

    Object getCurrentPrice( PriceType priceType );
    
    void showChartTrader(boolean show);

    void closeRightPanel();
}
