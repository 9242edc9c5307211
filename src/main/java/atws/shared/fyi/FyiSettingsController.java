package atws.shared.fyi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.fyi.config.FyiConfiguration;
import atws.shared.R;
import atws.shared.gcm.GcmAvailability;
import atws.shared.gcm.GcmRegistrationService;

/**
 * Runs the FYI settings screen: one switch per FYI type from the subscription's configuration, the
 * reason why push messages are unavailable, and the save of a changed configuration when the user
 * leaves.
 */
public class FyiSettingsController {
    private static final String SCROLL_KEY = "atws.fyi.settings.scroll";

    private final FyiScreen m_screen;
    private final ScrollView m_scroll;
    private final LinearLayout m_sections;
    private final TextView m_gcmReason;
    private int m_savedScroll;

    public FyiSettingsController(FyiScreen screen, Bundle savedState) {
        m_screen = screen;
        ViewGroup holder = (ViewGroup) screen.findViewById(R.id.fyi_settings_holder);
        m_gcmReason = new TextView(holder.getContext());
        m_gcmReason.setVisibility(View.GONE);
        holder.addView(m_gcmReason);
        m_scroll = new ScrollView(holder.getContext());
        m_sections = new LinearLayout(holder.getContext());
        m_sections.setOrientation(LinearLayout.VERTICAL);
        m_scroll.addView(m_sections);
        holder.addView(m_scroll);
        m_savedScroll = savedState != null ? savedState.getInt(SCROLL_KEY, 0) : 0;
        refresh();
    }

    /**
     * Rebuilds the switches from the subscription's configuration; nothing is shown until it has
     * been loaded.
     */
    public void refresh() {
        m_sections.removeAllViews();
        final SettingsSubscriptionLogic.FyiConfigurationData data = m_screen.fyiSubscription().getConfigData();
        if (data == null || data.getConfigs() == null) {
            return;
        }
        for (FyiConfiguration config : data.getConfigs()) {
            final SettingsSubscriptionLogic.FyiSectionData section = data.getSection(config.getType().getCode());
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
                    data.markChanged();
                }
            });
            m_sections.addView(box);
        }
        m_scroll.post(new Runnable() {
            @Override
            public void run() {
                m_scroll.scrollTo(0, m_savedScroll);
            }
        });
    }

    public void resume() {
        refresh();
        GcmAvailability availability = GcmRegistrationService.getStatus();
        if (availability != null) {
            onGcmAvailability(availability);
        }
    }

    public void saveState(Bundle outState) {
        m_savedScroll = m_scroll.getScrollY();
        outState.putInt(SCROLL_KEY, m_savedScroll);
    }

    /**
     * The reason is shown only while push messages are unavailable and the screen asks for it.
     */
    public void onGcmAvailability(GcmAvailability availability) {
        boolean show = !availability.isAvailable() && m_screen.showGcmUnavailabilityReason();
        m_gcmReason.setText(availability.getMessage());
        m_gcmReason.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves a changed configuration, then closes the screen.
     */
    public void goBack() {
        SettingsSubscriptionLogic.FyiConfigurationData data = m_screen.fyiSubscription().getConfigData();
        if (data != null && (data.isChanged() || data.isPushChanged())) {
            m_screen.fyiSubscription().saveFyiConfig();
        }
        m_screen.activity().finish();
    }
}
