/*
 * Runs the FYI settings screen in views built in code. It adds a push switch kept in the user
 * storage, a hidden unavailability reason, and a scrolled list that refresh rebuilds from the
 * subscription's configuration. Switches and sliders edit the section and property objects in
 * place and mark the configuration changed. goBack saves through the subscription only when a
 * change was marked, then finishes the activity. The scroll position is kept across a saved state
 * and restored after each rebuild.
 */
package atws.shared.fyi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.core.AppLog;
import app.fyi.config.FyiConfiguration;
import app.fyi.config.FyiPropertyType;
import atws.shared.R;
import atws.shared.gcm.GcmAvailability;
import atws.shared.gcm.GcmRegistrationService;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.ui.component.RangeSeekBarFloat;
import atws.shared.ui.component.RangeSeekBase;

/**
 * Runs the FYI settings screen: the push switch, one switch per FYI type from the subscription's
 * configuration with a slider per threshold and the account management link, the reason why push
 * messages are unavailable, and the save of a changed configuration when the user leaves.
 */
public class FyiSettingsController {
    /**
     * The key for the scroll offset in the saved instance state.
     */
    private static final String SCROLL_KEY = "atws.fyi.settings.scroll";

    private final FyiScreen m_screen;
    private final ScrollView m_scroll;
    private final LinearLayout m_sections;
    private final TextView m_gcmReason;
    private final FyiSettingsOverlay m_overlay;
    /**
     * Starts from the saved state and is updated by saveState. Every refresh scrolls back to it.
     */
    private int m_savedScroll;

    public FyiSettingsController(FyiScreen screen, Bundle savedState) {
        m_screen = screen;
        ViewGroup holder = (ViewGroup) screen.findViewById(R.id.fyi_settings_holder);
        m_overlay = (FyiSettingsOverlay) screen.findViewById(R.id.fyi_settings_overlay);
        CompoundButton push = new Switch(holder.getContext());
        push.setText(R.string.PUSH_NOTIFICATIONS);
        push.setChecked(UserPersistentStorage.getInstance().isPushNotificationsEnabled());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GcmAvailability availability = GcmRegistrationService.getStatus();
                // Push can't be turned on while it is unavailable: the switch goes back and the reason shows.
                if (isChecked && availability != null && !availability.isAvailable()) {
                    // Unchecking calls this listener again with false, which then goes through the
                    // store comparison below.
                    buttonView.setChecked(false);
                    m_screen.showGcmUnavailabilityReason(true);
                    onGcmAvailability(availability);
                    return;
                }
                PersistentStore store = UserPersistentStorage.getInstance();
                // The store is written and the push change marked only when the stored value
                // actually differs.
                if (isChecked != store.isPushNotificationsEnabled()) {
                    store.setPushNotificationsEnabled(isChecked);
                    SettingsSubscriptionLogic.FyiConfigurationData data = m_screen.fyiSubscription().getConfigData();
                    if (data != null) {
                        data.markPushChanged();
                    }
                }
            }
        });
        holder.addView(push);
        m_gcmReason = new TextView(holder.getContext());
        m_gcmReason.setVisibility(View.GONE);
        holder.addView(m_gcmReason);
        m_scroll = new ScrollView(holder.getContext());
        m_sections = new LinearLayout(holder.getContext());
        m_sections.setOrientation(LinearLayout.VERTICAL);
        m_scroll.addView(m_sections);
        holder.addView(m_scroll);
        // A fresh screen starts at the top.
        m_savedScroll = savedState != null ? savedState.getInt(SCROLL_KEY, 0) : 0;
        refresh();
    }

    /**
     * Rebuilds the switches from the subscription's configuration; nothing is shown until it has
     * been loaded.
     */
    public void refresh() {
        // Clearing first makes repeated calls from resume rebuild the list rather than append to
        // it.
        m_sections.removeAllViews();
        final SettingsSubscriptionLogic.FyiConfigurationData data = m_screen.fyiSubscription().getConfigData();
        if (data == null || data.getConfigs() == null) {
            return;
        }
        for (FyiConfiguration config : data.getConfigs()) {
            final SettingsSubscriptionLogic.FyiSectionData section = data.getSection(config.getType().getCode());
            // A configuration type with no matching section is skipped entirely.
            if (section == null) {
                continue;
            }
            CheckBox box = new CheckBox(m_sections.getContext());
            box.setText(config.getType().getName());
            box.setChecked(section.isOn());
            box.setEnabled(section.isEnabled());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    section.setOn(isChecked);
                    // Marking the change is what makes goBack save the configuration.
                    data.markChanged();
                }
            });
            m_sections.addView(box);
            // Sliders are added only for the configured properties that the section has data for.
            for (FyiPropertyType type : config.getPropertyBounds().keySet()) {
                SettingsSubscriptionLogic.FyiPropertyData property = section.getProperty(type.getCode());
                if (property != null) {
                    addSlider(type.getName(), property, data);
                }
            }
            final String sso = section.getText();
            // The account management link appears only when the section has non-empty text, and
            // that text is also the action passed on click.
            if (AppLog.isNotEmpty(sso)) {
                TextView link = new TextView(m_sections.getContext());
                link.setText(sso);
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAccountManagement(sso);
                    }
                });
                m_sections.addView(link);
            }
        }
        // Posted so the scroll runs after layout, when the rebuilt content has a height to scroll
        // within.
        m_scroll.post(new Runnable() {
            @Override
            public void run() {
                m_scroll.scrollTo(0, m_savedScroll);
            }
        });
    }

    /**
     * The property's label and its two-thumb slider at the user's range; the pressed thumb's value shows
     * in the overlay's bubble while dragging.
     */
    private void addSlider(String label, final SettingsSubscriptionLogic.FyiPropertyData property,
                           final SettingsSubscriptionLogic.FyiConfigurationData data) {
        TextView name = new TextView(m_sections.getContext());
        name.setText(label);
        m_sections.addView(name);
        // The slider's bounds and step come from the property. The thumbs then start at the user's
        // current range.
        RangeSeekBarFloat slider = new RangeSeekBarFloat(property.getMin(), property.getMax(), property.getStep(), m_sections.getContext(), null);
        slider.setSelectedMinValue(property.getCurrentMin());
        slider.setSelectedMaxValue(property.getCurrentMax());
        // Values are reported while dragging, so the property and bubble follow the thumb and not
        // only its release.
        slider.setNotifyWhileDragging(true);
        slider.setOnRangeSeekBarChangeListener(new RangeSeekBase.OnRangeSeekBarChangeListener<Float>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBase<Float> bar, Float minValue, Float maxValue) {
                property.setCurrentMin(minValue);
                property.setCurrentMax(maxValue);
                data.markChanged();
                Float value = bar.getSelectedThumbValue();
                // The value is formatted with the property's precision. For example, precision 2
                // and 1.5 give "1.50", and a null thumb value passes null text.
                m_overlay.showText(bar, value != null ? String.format("%." + property.getPrecision() + "f", value) : null);
            }
        });
        m_sections.addView(slider);
    }

    /**
     * In privacy mode the warning (dialog 157) comes first and runs the action once confirmed.
     */
    private void openAccountManagement(String ssoAction) {
        if (m_screen.privacyMode()) {
            Bundle args = new Bundle();
            // The action travels in the dialog arguments under this key.
            args.putString("atws.sso.action", ssoAction);
            // the dialog is built with its arguments: the one of an earlier link goes first
            m_screen.activity().removeDialog(157);
            m_screen.activity().showDialog(157, args);
        } else {
            // Outside privacy mode, the action is resolved and authenticated straight away.
            AssoAuthenticator.authenticate(SsoActionResolver.resolve(ssoAction), true);
        }
    }

    /**
     * On resume the list is rebuilt and the reason updated, but only when a status is known.
     */
    public void resume() {
        refresh();
        GcmAvailability availability = GcmRegistrationService.getStatus();
        if (availability != null) {
            onGcmAvailability(availability);
        }
    }

    public void saveState(Bundle outState) {
        // The offset is recorded here too, so a later refresh in this same instance returns to it.
        m_savedScroll = m_scroll.getScrollY();
        outState.putInt(SCROLL_KEY, m_savedScroll);
    }

    /**
     * The reason is shown only while push messages are unavailable and the screen asks for it.
     */
    public void onGcmAvailability(GcmAvailability availability) {
        boolean show = !availability.isAvailable() && m_screen.showGcmUnavailabilityReason();
        // The text is set even when the reason is hidden.
        m_gcmReason.setText(availability.getMessage());
        m_gcmReason.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves a changed configuration, then closes the screen.
     */
    public void goBack() {
        SettingsSubscriptionLogic.FyiConfigurationData data = m_screen.fyiSubscription().getConfigData();
        // Either kind of change, sections and sliders or push, triggers a single save.
        if (data != null && (data.isChanged() || data.isPushChanged())) {
            m_screen.fyiSubscription().saveFyiConfig();
        }
        m_screen.activity().finish();
    }
}
