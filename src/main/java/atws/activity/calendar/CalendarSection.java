/*
 * Contract-details section that shows the calendar web view and has two buttons that open
 * CalendarActivity. "View calendar" starts the activity with no extras. "All events" appears only
 * while a symbol is known and passes the contract's conid exchange, so the full calendar opens for
 * that contract. The symbol is read from the data source when the view is inflated and can be
 * replaced later through setSymbol.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.AppLog;

import app.prompt.ContractInfo;

import atws.activity.contractdetails2.ContractDetailsContext;
import atws.activity.contractdetails2.WebViewSection;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.CdSectionWrapperId;

public class CalendarSection extends WebViewSection {
    private Button allEventsButton;
    private String symbol;

    public CalendarSection(ViewGroup container, ContractDetailsContext detailsContext, ContractInfo dataSource) {
        // The section id and caption both come from CdSectionWrapperId.CALENDAR, and the layout is
        // R.layout.calendar.
        super(CdSectionWrapperId.CALENDAR.getId(), container, detailsContext, dataSource, R.layout.calendar, CdSectionWrapperId.CALENDAR.getCaptionId());
    }

    protected void onInflated() {
        super.onInflated();
        // The symbol must be set before updateAllEventsButton, because that method decides
        // visibility from it.
        symbol = getDataSource().symbol();

        allEventsButton = (Button) getRootView().findViewById(R.id.all_events_btn);

        updateAllEventsButton();


        //Open Calendar button
        ((Button) getRootView().findViewById(R.id.view_calendar_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity calendarActivity = getDetailsContext().activity();
                Intent calendarIntent = new Intent();
                calendarIntent.setClass(calendarActivity, CalendarActivity.class);
                calendarActivity.startActivity(calendarIntent);
            }
        });

    }

    public void setSymbol(String aSymbol) {
        // A null current symbol always triggers an update; otherwise the button is rebuilt only
        // when AppLog.sameText reports a different symbol.
        if (symbol == null || !AppLog.sameText(symbol, aSymbol)) {
            symbol = aSymbol;
            updateAllEventsButton();
        }
    }

    private void updateAllEventsButton() {
        // A null symbol hides the button completely with GONE, so it takes no layout space.
        if (symbol != null) {
            allEventsButton.setVisibility(View.VISIBLE);
            // The symbol is filled into the localized ALL_SYMBOL_EVENTS format string.
            allEventsButton.setText(String.format(AppResources.getString(R.string.ALL_SYMBOL_EVENTS), symbol));
            allEventsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity calendarActivity = getDetailsContext().activity();
                    // Send the same conid exchange to the CalendarActivity as we have on CD page.
                    Intent calendarIntent = new Intent();
                    // The conid exchange is read when the button is clicked, so it matches the
                    // data source at that moment rather than at inflation.
                    calendarIntent.putExtra("atws.activity.conidExchange", getDataSource().conidExchange().toString());
                    calendarIntent.setClass(calendarActivity, CalendarActivity.class);
                    calendarActivity.startActivity(calendarIntent);
                }
            });
        } else {
            allEventsButton.setVisibility(View.GONE);
        }
    }

}
