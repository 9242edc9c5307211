/*
 * Drives the calendar web app in two modes: a compact contract-details section, made with the
 * no-argument constructor and EMPTY_KEY, and the full screen, made with a key. The handshake sends
 * CalendarRequest with the compact flag taken from the mode. buildMessage decides which incoming
 * messages reach the web app and resets the filter state on each handshake. getUserActionParam
 * handles web app actions: it wraps data requests as "IN" messages, sets the host's title, tracks
 * the filter panel, and turns "addEvent" into an alert or a device calendar entry. Binding and
 * unbinding apply only to the compact mode, which gives up its subscription and consumer while no
 * activity is attached.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.Intent;

import app.core.AppLog;
import app.core.JsonUtils;

import alerts2.AlertCategory;
import alerts2.AlertInfo;

import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.section.WebViewWrapperProvider;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.shared.activity.alert.ConditionGroup;
import atws.shared.activity.alert.ConditionParcel;
import atws.shared.activity.alert.DateTimeField;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.connection.Providers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.request.DownloadPayload;
import web.request.NameValuePair;
import web.request.TabRequest;
import web.request.HandshakePayload;

public class CalendarSubscription extends WebDrivenSubscription {


    /**
     * Set on bind and cleared on unbind; both happen in compact mode only.
     */
    private WebViewWrapperProvider boundActivity;

    /**
     * True only after onUnbindActivity turned the subscription off, so onBindActivity turns it
     * back on only in that case.
     */
    private boolean suspended;
    private String conidExchange;
    /**
     * Mirrors the web app's filter panel: set by the "showFilters" action, reset on each
     * handshake, and read by CalendarActivity to route back presses.
     */
    private boolean filtersShown = false;

    public CalendarSubscription() {
        // EMPTY_KEY is what makes isActivated true, so this constructor produces the compact
        // section.
        super(BaseSubscription.SubscriptionKey.EMPTY_KEY, WebDrivenSubscription.ReloadPolicy.ALWAYS);
    }


    public CalendarSubscription(BaseSubscription.SubscriptionKey aKey) {
        super(aKey);
    }

    public boolean isFiltersShown() {
        return filtersShown;
    }

    public void setConidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
    }

    // the compact calendar section is created with the empty key
    private boolean isActivated() {
        // An identity comparison, so only the EMPTY_KEY instance itself counts as compact.
        return getKey() == BaseSubscription.SubscriptionKey.EMPTY_KEY;
    }

    @Override
    public void loadFiles(JSONArray files, WebDrivenHost caller) {

    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.CALENDAR;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // The compact flag comes from the key, so only the section asks for the compact calendar.
        return new CalendarRequest("1", conidExchange, isActivated());
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        // The download request carries the single subscription-data pair and the ALERT and
        // CONIDACTIONS flags.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(getSubscriptionData());
        return new DownloadPayload("1", pairs, defaultFlags());
    }

    protected String getWebAppName() {
        return "calendar.html";
    }

    @Override
    protected String buildMessage(JSONObject data) {
        // optString gives "" when "T" is missing, and optJSONObject gives null when "P" is
        // missing.
        String type = data.optString("T");
        JSONObject payload = data.optJSONObject("P");

        if (AppLog.isEnabled()) {
            AppLog.info(String.format("%s.preProcessReceivedData(...): type=%s (data=%s)", getClass().getSimpleName(), type, data));
        }

        //Hide filters on handshake
        if ("HS".equals(type)) {

            Activity activity = getActivity();
            // A new handshake means the web app has just loaded, so the open-panel state and the
            // host's toolbar icon are reset.
            filtersShown = false;
            if (activity instanceof CalendarHost) {
                ((CalendarHost) activity).showFilters(filtersShown);
            }

        }

        // A handshake always passes, as "" when it has no payload; other messages pass only with a
        // non-empty payload, so {"T":"X","P":{}} returns null.
        if ("HS".equals(type) || (payload != null && payload.length() > 0)) {
            return payload != null ? payload.toString() : "";
        }

        return null;
    }

    @Override
    protected void handleUserAction(JSONObject data) {

    }

    protected String getUserActionParam(JSONObject data, String type) throws JSONException {

        // getJSONObject throws JSONException when "data" is missing, whatever the action type.
        JSONObject payload = data.getJSONObject("data");

        // These three data requests are wrapped whole as {"T":"IN","P":data} and returned at once,
        // without the super call.
        if (type.equals("getEvents") || type.equals("eventReport") || type.equals("getMonthDots")) {
            JSONObject forwardInRequest = new JSONObject();
            forwardInRequest.put("T", "IN");
            forwardInRequest.put("P", data);
            return forwardInRequest.toString();
        } else if (type.equals("setTitle")) {
            Activity activity = getActivity();

            if(activity instanceof CalendarHost) {
                ((CalendarHost) activity).setTitleText(JsonUtils.optString(payload,"title"));
            }

        } else if (type.equals("showFilters")) {
            Activity activity = getActivity();
            // optBoolean gives false when the key is missing, so such a message counts as the
            // panel being closed.
            filtersShown = payload.optBoolean("showFilters");
            if(activity instanceof CalendarHost) {
                ((CalendarHost) activity).showFilters(filtersShown);
            }
        } else if (type.equals("addEvent")) {

            String eventType = payload.optString("type");
            String notes = payload.optString("notes");
            String title = payload.optString("title");
            // optLong returns 0 when "time" is missing, so time is never null. The seconds become
            // milliseconds, for example 60 becomes 60000.
            Long time = payload.optLong("time");
            // Java timestamp in milliseconds vs unix timestamp in seconds.
            Long timestamp = time != null ? time * 1000 : time;

            // An "alert" event opens the alert editor and a "calendar" event goes to the host's
            // exporter; any other type is ignored.
            if ("alert".equals(eventType)) {
                showAlert(title, notes, DateTimeField.apiDateFormat.format(timestamp));
            } else if ("calendar".equals(eventType)) {
                Activity activity = getActivity();
                if (activity instanceof CalendarExporter) {
                    ((CalendarExporter) activity).exportToCalendar(title, notes, timestamp);
                }
            }
        }

        return super.getUserActionParam(data, type);
    }

    protected void onUnbindActivity(Activity aActivity) {
        // Only the compact section unbinds with the activity; the full screen keeps its consumer.
        if (isActivated()) {
            setSubscribed(false);
            suspended = true;
            boundActivity = null;
            setConsumer(null);
        }
    }

    protected void onBindActivity(Activity aActivity) {
        if (isActivated()) {
            // Resubscribe only if this instance unsubscribed itself on unbind.
            if (suspended) {
                setSubscribed(true);
                suspended = false;
            }
            // Binding needs an activity that provides web view wrappers; otherwise it is logged
            // and no consumer is set.
            if (aActivity instanceof WebViewWrapperProvider) {
                boundActivity = (WebViewWrapperProvider) aActivity;
                // The wrapper is looked up by the CALENDAR tab type.
                bindGuiComponent(boundActivity.webViewWrapper(getSubscriptionParams()));
            } else {
                AppLog.logAlert(String.format(getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", aActivity));
            }
        }
    }

    private void bindGuiComponent(PerformanceDetailsWebViewWrapper aWrapper) {
        // The wrapper is made this subscription's listener and consumer; a null wrapper clears the
        // consumer.
        if (aWrapper != null) {
            aWrapper.setWebAppListener(this);
            aWrapper.setSubscription(this);
            setConsumer(aWrapper);
        } else {
            setConsumer(null);
            AppLog.info((getClass().getSimpleName() + ".bindGuiComponent(...): " + "nothing to bind - GUI section could be disabled by user. "));
        }
    }



    private List<String> defaultFlags() {
        List<String> flags = new ArrayList<>();
        flags.add("ALERT");
        flags.add("CONIDACTIONS");
        return flags;
    }


    /**
     * Builds one tertiary-category alert condition with operator ">=", the formatted time as its
     * value and type "n". It then opens the navigation's alert activity transparently, with the
     * title and message in a ConditionGroup.
     */
    private void showAlert(String title, String message, String time) {
        Activity activity = getActivity();
        AlertInfo.Builder builder = new AlertInfo.Builder();

        builder.setCategoryId(AlertCategory.TERTIARY.getId());
        builder.setOperator(">=");
        builder.setValue(time);
        builder.setType("n");

        ArrayList<ConditionParcel> conditions = new ArrayList<>();
        conditions.add(new ConditionParcel(builder));

        ConditionGroup group = new ConditionGroup(title, message, conditions, true, null, false);
        Intent intent = new Intent(activity, Providers.getNavigation().alertActivity());
        intent.putExtra("atws.activity.alerts.AlertData", group);
        intent.putExtra("atws.activity.transparent", true);
        activity.startActivity(intent);
    }
}
