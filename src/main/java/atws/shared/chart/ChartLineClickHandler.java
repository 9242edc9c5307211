/*
 * Turns a tap on a chart trader line into a call to OrderActions.placeOrder. For a group line, it
 * shows a modal popup that lists the grouped orders' descriptions, and picking one places that
 * order. For any other line, the price and action sent come from the side of the line under the
 * pointer. OrderActions supplies both the Context for the popup and the destination of the order
 * request.
 */
package atws.shared.chart;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.control.MessageType;
import app.core.AppLog;
import app.order.ContractSummary;

import java.util.ArrayList;
import java.util.List;

public class ChartLineClickHandler
{
	/**
	 * Callback implemented by the chart's host, which receives order requests and provides the
	 * Context used to build the popup.
	 */
	public interface OrderActions
	{
		void placeOrder( Double changedPrice, final ContractSummary contract, Long orderId, MessageType action );

		Context getContext();
	}

	public static void onChartLineSelect( final OrderActions orderActions, ChartTraderLine chartLine, MotionEvent motionEvent, ChartView chartView )
	{
		Long lineOrderId = chartLine.getOrderId();

		if( ChartTraderModel.isDebug() )
		{
			AppLog.debug( "onChartLineSelect: lineOrderId=" + lineOrderId + "; chartLine=" + chartLine );
		}

		// Group lines return early after showing the popup, so only single lines reach the direct
		// placeOrder path below.
		if( chartLine.getType() == LineType.orders_group )
		{
			final List<ChartTraderLine> orders = ( ( ChartTraderLine.OrdersGroupLine ) chartLine ).getOrders();
			List<String> descriptions = new ArrayList<String>();
			for( ChartTraderLine order : orders )
			{
				descriptions.add( order.getDescription() );
			}

			// Descriptions are built in the same order as orders, so popup position i always
			// corresponds to orders.get(i) in the click handler.
			final String[] listOfLines = descriptions.toArray( new String[ orders.size() ] );

			float x = motionEvent.getX();
			int y = ( int ) motionEvent.getY();

			final Context context = orderActions.getContext();

			final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>( context, android.R.layout.simple_list_item_1, listOfLines );
			final ListPopupWindow popupWindow = new ListPopupWindow( context );
			popupWindow.setAdapter( itemsAdapter );
			popupWindow.setAnchorView( chartView );
			popupWindow.setModal( true );
			// The popup is anchored to the chart view and pushed down by the tap's y coordinate,
			// so the list opens near where the user touched.
			popupWindow.setVerticalOffset( y );
			popupWindow.setDropDownGravity( Gravity.BOTTOM );
			popupWindow.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				public void onItemClick( AdapterView<?> adapterView, View view, int i, long l )
				{
					ChartTraderLine tappedChartLine = orders.get( i );
					Long chartLineOrderId = tappedChartLine.getOrderId();

					if( ChartTraderModel.isDebug() )
					{
						AppLog.debug( "onItemClick: position=" + i + "; chartTraderLine=" + tappedChartLine );
					}

					ContractSummary contract = tappedChartLine.getOrder();

					// A grouped pick sends no price and no action, leaving both for placeOrder to
					// decide for that order.
					orderActions.placeOrder( null, contract, chartLineOrderId, null );
					popupWindow.dismiss();
				}
			} );
			popupWindow.setWidth( WindowManager.LayoutParams.WRAP_CONTENT );
			popupWindow.setHeight( WindowManager.LayoutParams.WRAP_CONTENT );
			popupWindow.show();
			return;
		}

		else
		{
			ContractSummary contract = chartLine.getOrder();
			ChartTraderLine.Side side = chartLine.getHoveredSide();

			// Stays UNKNOWN when no side is hovered; BUY maps to BOOLEAN and SELL maps to STRING.
			MessageType action = MessageType.UNKNOWN;
			if( side == ChartTraderLine.Side.BUY )
			{
				action = MessageType.BOOLEAN;
			}
			else if( side == ChartTraderLine.Side.SELL )
			{
				action = MessageType.STRING;
			}

			Double selectedPrice;
			// With no hovered side, the line's changed price is sent; with a side, its current
			// price is sent instead.
			if( action == MessageType.UNKNOWN )
			{
				selectedPrice = chartLine.getChangedPrice();
			}
			else
			{
				selectedPrice = chartLine.getCurrentPrice();
			}
			orderActions.placeOrder( selectedPrice, contract, lineOrderId, action );
		}
	}
}
