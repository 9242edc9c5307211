/*
 * Loads, holds and saves the user's FYI notification settings for a settings screen. subscribe
 * starts the subscribe task state, registers for GCM availability changes and asks the FYI engine
 * for every available configuration; that reply triggers a request for the active configurations.
 * The two lists are passed through FyiEngine.removeMismatched against each other and turned into a
 * FyiConfigurationData delivered to the FyiScreen through the activity host. saveFyiConfig sends
 * the edited sections and the push notification state back to the engine and starts the finish
 * state when they complete. The nested classes model the settings as sections keyed by type code,
 * each with numeric properties holding ranges and current values.
 */
package atws.shared.fyi;

import android.app.Activity;

import app.core.AppLog;
import app.core.StringUtils;

import app.fyi.lib.base.FyiResponseCallback;
import app.fyi.config.ConfigurationsListener;
import app.fyi.config.ConfigurationsReceiver;
import app.fyi.config.FyiConfiguration;
import app.fyi.config.FyiPropertyBounds;
import app.fyi.config.FyiPropertyType;
import app.fyi.model.ConfigType;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.gcm.GcmAvailability;
import atws.shared.gcm.GcmRegistrationService;
import atws.shared.gcm.GcmStatusListener;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import fyi.FyiEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * FYI Settings Subscription Logic.
 */

public class SettingsSubscriptionLogic {

    /**
     * The binder posts the screen callbacks and owns the task states that mark loading and saving
     * as in progress, plus the finish state; addActivityListener hands a state to its clearState
     * once the work it marks is over.
     */
    private final ActivityStateBinder<? extends Activity> activityHost;
    private final ActivityStateBinder<? extends Activity>.TaskState subscribeTask, saveTask;
    private final ActivityStateBinder<? extends Activity>.ActivityFinishState finishState;

    public SettingsSubscriptionLogic(ActivityStateBinder<? extends Activity> activityHost) {
        this.activityHost = activityHost;
        this.subscribeTask = activityHost.new TaskState();
        this.saveTask = activityHost.new TaskState();
        this.finishState = activityHost.new ActivityFinishState();
    }

    /**
     * m_allConfigs is set by the first reply and must be in place before the active reply arrives;
     * m_activeConfigs stays null until the model is first delivered, and m_data is built once and
     * re-initialised afterwards.
     */
    private List<FyiConfiguration> m_allConfigs;
    private List<FyiConfiguration> m_activeConfigs;
    private FyiConfigurationData m_data;
    private FyiScreen m_listener;

    public FyiConfigurationData getConfigData() {
        return m_data;
    }

    public void subscribe() {
        AppLog.info("FyiSettingsSubscriptionLogic.subscribe()");
        // The task state is started before any request, and each reply path, success or error,
        // later clears it.
        subscribeTask.start2();
        GcmRegistrationService.addListener(gcmCallback);
        // The active configurations are requested only from inside the reply to this call, so the
        // two lists always arrive in this order.
        Providers.getAppFacade().getFyiEngine().fetchNotifications(m_allConfigCallback);
    }

    private final ConfigurationsReceiver m_allConfigCallback = new ConfigurationsReceiver() {
        public void onError(String error) {
            AppLog.logAlert(error);
            // On error the subscribe task is cleared and the active configurations are never
            // requested.
            addActivityListener(subscribeTask);
        }

        public void onConfigurations(int result, List<FyiConfiguration> list) {
            AppLog.info("FyiSettingsSubscriptionLogic.gotAllConfiguration()");
            m_allConfigs = list;
            // start getting currently active configs
            Providers.getAppFacade().getFyiEngine().listConfigurations(activeConfigCallback);
        }

        public void onProgress(int operation) {
        }
    };

    private final ConfigurationsListener activeConfigCallback = new ConfigurationsListener() {
        public void onError(String error) {
            AppLog.logAlert(error);
            addActivityListener(subscribeTask);
        }

        public void onConfigurations(int result, List<FyiConfiguration> list) {
            AppLog.info("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
            // removeMismatched is applied in both directions, each list against the other, before
            // the model is built from them.
            FyiEngine.removeMismatched(m_allConfigs, list);
            FyiEngine.removeMismatched(list, m_allConfigs);
            applyActiveConfigs(list);
        }

        public void onProgress(int operation) {
        }
    };

    private final GcmStatusListener gcmCallback = new GcmStatusListener() {
        public void onAvailabilityChanged(final GcmAvailability action) {
            final FyiScreen callback = getListener();
            // GCM availability changes are forwarded to the screen only while a FyiScreen is
            // present and the host is subscribed; otherwise they are dropped.
            if (callback != null && activityHost.isSubscribed()) {
                runOnActivity(new Runnable() {
                    public void run() {
                        callback.gcmAvailabilityUpdated(action);
                    }
                });
            }
        }
    };

    public void unsubscribe() {
        AppLog.info("FyiSettingsSubscriptionLogic.unsubscribe()");
        GcmRegistrationService.removeListener(gcmCallback);
        // Both task states are cleared here so neither stays marked in progress after the screen
        // stops listening.
        addActivityListener(subscribeTask);
        addActivityListener(saveTask);
    }

    protected void applyActiveConfigs(final List<FyiConfiguration> configs) {
        // Only the first delivered active list builds the model; once m_activeConfigs is set,
        // later replies only clear the subscribe task.
        if (m_activeConfigs == null) {
            runOnActivity(new Runnable() {
                public void run() {
                    try {
                        FyiScreen callback = getListener();
                        // The listener and subscription are checked when the posted task runs; if
                        // either is missing, m_activeConfigs stays null so a later reply can still
                        // deliver the model.
                        if (callback != null && activityHost.isSubscribed()) {
                            m_activeConfigs = configs;
                            // An existing model is re-initialised in place, so the screen keeps
                            // working with the same object.
                            if (m_data == null) {
                                m_data = new FyiConfigurationData(m_allConfigs, m_activeConfigs);
                            } else {
                                m_data.init(m_allConfigs, m_activeConfigs);
                            }
                            callback.onFyiSettings(m_data);
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    } finally {
                        // The finally block clears the subscribe task whether delivery happened,
                        // was skipped or threw.
                        addActivityListener(subscribeTask);
                    }
                }
            });
        } else
            addActivityListener(subscribeTask);
    }

    public static void saveConfigurations(List<FyiConfiguration> configs, FyiResponseCallback listener) {
        Providers.getAppFacade().getFyiEngine().sendNotifications(configs, listener);
    }

    /**
     * This method is for the execution of the callbacks to the UI
     */
    public void runOnActivity(Runnable runnable) {
        activityHost.post(runnable);
    }

    protected void addActivityListener(ActivityStateBinder.AbstractState action) {
        activityHost.clearState(action);
    }

    public Activity getActivity() {
        return activityHost.getActivity6();
    }

    protected FyiScreen getListener() {
        // An explicitly set listener wins; otherwise the current activity is used when it
        // implements FyiScreen, and null is returned when there is neither.
        FyiScreen res = m_listener;
        if (res == null) {
            Activity activity = getActivity();
            return activity != null && activity instanceof FyiScreen ? (FyiScreen)activity : null;
        } else {
            return res;
        }
    }

    public void saveFyiConfig() {
        AppLog.info("FYIConfigurationData.saveFyiConfig()");
        FyiConfigurationData data = m_data;
        // With no model, or no change of either kind, nothing is sent and the finish state starts
        // at once.
        if (data == null || (!data.isChanged() && !data.isPushChanged())) {
            AppLog.info("finishActivityState.startAction()");
            finishState.start2();
            return;
        } else {
            // Configuration and push changes are saved independently; when both changed, both
            // requests run and each completion clears the save task and starts the finish state,
            // so finish is started once per request.
            if (data.isChanged()) {
                AppLog.info(" data was changed by user. start save...");
                saveTask.start2();
                // The configuration list is built and sent on the worker thread, reading the
                // m_data field at run time.
                WorkerThread.getInstance().submit(new Runnable() {
                    public void run() {
                        AppLog.info("FYIConfigurationData.saveFyiConfig().run()");
                        saveConfigurations(m_data.buildActiveList(), new FyiResponseCallback() {
                            // Success and error both end in onDone, so a failed save still clears
                            // the save task and moves on to finish.
                            public void onVersion(int result) {
                                onDone();
                            }

                            public void onError(String error) {
                                AppLog.logAlert(error);
                                onDone();
                            }

                            private void onDone() {
                                addActivityListener(saveTask);
                                AppLog.info("FYIConfigurationData.saveFyiConfig().run() DONE; finishActivityState.startAction()");
                                finishState.start2();
                            }
                        });
                    }
                });
            }
            if (data.isPushChanged()) {
                AppLog.info(" push notifications status was changed by user. start save...");
                saveTask.start2();
                PersistentStore store = UserPersistentStorage.getInstance();
                // The current push flag and the stored GCM token are read from user storage and
                // sent together in one setNotificationState call.
                final boolean isPushOn = store.isPushNotificationsEnabled();
                final String token = store.getGcmRegistrationId();
                Providers.getAppFacade().getFyiEngine().setNotificationState(token, isPushOn, new FyiResponseCallback() {
                    // An error here still clears the save state and starts the finish state.
                    public void onError(String errorMessage) {
                        AppLog.logAlert(errorMessage);
                        addActivityListener(saveTask);
                        finishState.start2();
                    }

                    public void onVersion(int result) {
                        addActivityListener(saveTask);
                        AppLog.info("FYIConfigurationData.saveFyiConfig().resubscribe() DONE; finishActivityState.startAction()");
                        finishState.start2();
                    }
                });
            }
            return;
        }
    }

    /**
     * One numeric setting of a section: fixed range, step and display precision parsed from the
     * all-configurations bounds, plus current min and max that can be changed through
     * setCurrentMin and setCurrentMax.
     */
    public static class FyiPropertyData {
        private final float m_min;
        private final float m_max;
        private final float m_step;
        private final int m_precision;
        private float m_activeMin;
        private float m_activeMax;

        private final FyiPropertyType m_type;

        public FyiPropertyData(FyiPropertyType type, float min, float max, float step, int precision, float activeMin, float activeMax) {
            m_type = type;
            m_min = min;
            m_max = max;
            m_step = step;
            m_precision = precision;
            m_activeMin = activeMin;
            m_activeMax = activeMax;
        }

        public FyiPropertyType getType() {
            return m_type;
        }

        public float getMin() {
            return m_min;
        }

        public float getMax() {
            return m_max;
        }

        public float getStep() {
            return m_step;
        }

        public int getPrecision() {
            return m_precision;
        }


        public float getCurrentMin() {
            return m_activeMin;
        }

        public float getCurrentMax() {
            return m_activeMax;
        }

        public void setCurrentMin(float min) {
            m_activeMin = min;
        }

        public void setCurrentMax(float max) {
            m_activeMax = max;
        }

        /**
         * Only the current min and max go into the built bounds; range, step and precision are not
         * included.
         */
        public FyiPropertyBounds buildActiveConfiguration() {
            AppLog.info("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + m_type.getCode() + ") min=" + m_activeMin + "; max=" + m_activeMax);
            return new FyiPropertyBounds(m_activeMin, m_activeMax);
        }

    }

    /**
     * Settings of one configuration type: whether it is on, whether it may be switched, its
     * disclaimer text and its properties keyed by property type code.
     */
    public static class FyiSectionData {
        private boolean m_isOn;

        private final boolean m_canDisable;
        private final boolean m_defIsOn;

        private final ConfigType m_type;

        private final String m_disclaimerDisplayText;

        private final Map<String, FyiPropertyData> m_propertyByCode = new HashMap<String, FyiPropertyData>();

        /**
         * allConfig supplies the property ranges and activeConfig supplies the current state;
         * activeConfig must be non-null because it is read directly.
         */
        public FyiSectionData(FyiConfiguration allConfig, FyiConfiguration activeConfig) {
            m_type = allConfig.getType();
            m_defIsOn = activeConfig.getMta();
            m_disclaimerDisplayText = activeConfig.getSso();
            // A section with disclaimer text, or one the active config marks as able to be
            // disabled, can be switched; any other section is forced on regardless of its enabled
            // flag.
            m_canDisable = !AppLog.isNullOrEmpty(m_disclaimerDisplayText) || activeConfig.getCanDisable();
            m_isOn = m_canDisable ? activeConfig.getEnabled() : true;
            Iterator<Entry<FyiPropertyType, FyiPropertyBounds>> it = allConfig.getPropertyBounds().entrySet().iterator();
            while (it.hasNext()) {
                Entry<FyiPropertyType, FyiPropertyBounds> next = it.next();
                FyiPropertyType type = next.getKey();
                String typeCode = type.getCode();
                // When two bounds share a type code, the first one met is kept.
                if (m_propertyByCode.containsKey(typeCode)) {
                    continue;
                }
                FyiPropertyBounds bounceValue = next.getValue();
                String encoded = bounceValue.getEncoded();
                // The bounds must encode at least min|max|step; shorter or unparsable encodings
                // skip the property with an alert, so it is missing from the section.
                List<String> minMaxStepList = StringUtils.splitToList(encoded, "|");
                if (minMaxStepList.size() < 3) {
                    AppLog.logAlert("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + encoded);
                    continue;
                }

                String minText = minMaxStepList.get(0);
                String maxText = minMaxStepList.get(1);
                String stepText = minMaxStepList.get(2);
                float min, max, step;
                try {
                    min = Float.parseFloat(minText);
                    max = Float.parseFloat(maxText);
                    step = Float.parseFloat(stepText);
                } catch (NumberFormatException ex) {
                    AppLog.logAlert("min|max|step parse error for input: " + encoded);
                    continue;
                }

                // Example: step text 0.25 has its dot at index 1 and length 4, so precision is 4 -
                // 2 = 2; a step of 5 has no dot and keeps precision 0.
                int precision = 0;
                int indexOfDot = stepText.indexOf('.');
                if (indexOfDot != -1) {
                    // required text format precision: number of digits after the dot in the step
                    precision = stepText.length() - (indexOfDot + 1);
                }
                // Current values default to 0 when the active config has no bounds for this code
                // or its encoding has fewer than two parts; if only the max fails to parse,
                // currentMin keeps the value already parsed and currentMax stays 0.
                float currentMin = 0;
                float currentMax = 0;
                FyiPropertyBounds activeBounds = findSectionValue(activeConfig, typeCode);
                if (activeBounds != null) {
                    encoded = activeBounds.getEncoded();
                    minMaxStepList = StringUtils.splitToList(encoded, "|");
                    if (minMaxStepList.size() >= 2) {
                        minText = minMaxStepList.get(0);
                        maxText = minMaxStepList.get(1);
                        try {
                            currentMin = Float.parseFloat(minText);
                            currentMax = Float.parseFloat(maxText);
                        } catch (NumberFormatException ex) {
                            AppLog.logAlert("min|max parse error for input: " + encoded);
                        }
                    }
                }
                // Example: all-config bounds 0|100|0.5 with active bounds 10|20 give range 0 to
                // 100, step 0.5, precision 1 and current 10 to 20.
                m_propertyByCode.put(typeCode, new FyiPropertyData(type, min, max, step, precision, currentMin, currentMax));
            }
        }

        public boolean isOn() {
            return m_isOn;
        }

        /**
         * Reports whether the section may be switched, not whether it is on.
         */
        public boolean isEnabled() {
            return m_canDisable;
        }

        public String getText() {
            return m_disclaimerDisplayText;
        }

        public void setOn(boolean on) {
            m_isOn = on;
        }

        /**
         * Linear search by property type code; returns null when the active config has no bounds
         * for it.
         */
        private static FyiPropertyBounds findSectionValue(FyiConfiguration active, String propertyType) {
            Iterator<Entry<FyiPropertyType, FyiPropertyBounds>> it = active.getPropertyBounds().entrySet().iterator();
            while (it.hasNext()) {
                Entry<FyiPropertyType, FyiPropertyBounds> next = it.next();
                if (next.getKey().getCode().equals(propertyType)) {
                    return next.getValue();
                }
            }
            return null;
        }

        public FyiPropertyData getProperty(String code) {
            return m_propertyByCode.get(code);
        }

        /**
         * Builds a fresh configuration from the type and the active config's default flag, sets
         * enabled from the current switch state and adds the current bounds of every parsed
         * property, in HashMap iteration order.
         */
        public FyiConfiguration buildActiveConfiguration() {
            AppLog.info(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + m_type.getCode() + ") m_isOn=" + m_isOn);
            FyiConfiguration res = new FyiConfiguration(m_type, m_defIsOn);
            res.setEnabled(m_isOn);
            Map<FyiPropertyType, FyiPropertyBounds> propBounds = res.getPropertyBounds();
            for (FyiPropertyData propertyData : m_propertyByCode.values()) {
                propBounds.put(propertyData.getType(), propertyData.buildActiveConfiguration());
            }


            return res;
        }

    }

    /**
     * Settings model given to the screen: sections keyed by configuration type code, plus two
     * flags recording whether configurations or the push state changed, which saveFyiConfig reads
     * to decide what to send.
     */
    public static class FyiConfigurationData {
        private final Map<String, FyiSectionData> m_sectionByCode = new HashMap<String, FyiSectionData>();

        private List<FyiConfiguration> m_activeList;

        private boolean m_changed;
        private boolean m_changedPush;

        public FyiConfigurationData(List<FyiConfiguration> allConfigs, List<FyiConfiguration> activeConfigs) {
            init(allConfigs, activeConfigs);
        }

        public List<FyiConfiguration> getConfigs() {
            return m_activeList;
        }

        public boolean isChanged() {
            return m_changed;
        }

        public boolean isPushChanged() {
            return m_changedPush;
        }

        public void markChanged() {
            m_changed = true;
        }

        public void markPushChanged() {
            m_changedPush = true;
        }

        public void init(List<FyiConfiguration> allConfigs, List<FyiConfiguration> activeConfigs) {
            AppLog.info("FYIConfigurationData.init()");
            m_changed = false;
            m_changedPush = false;
            // Re-initialising clears both change flags, and getConfigs then returns the
            // all-configurations list.
            m_activeList = allConfigs;

            Iterator<FyiConfiguration> it = allConfigs.iterator();
            while (it.hasNext()) {
                FyiConfiguration next = it.next();
                ConfigType type = next.getType();
                String typeCode = type.getCode();
                // Sections already in the map are kept, so a repeated init only adds sections for
                // new type codes; duplicates within allConfigs keep the first.
                if (m_sectionByCode.containsKey(typeCode)) {
                    continue;
                }
                // FyiSectionData reads the match directly, so each type code here needs an entry
                // in activeConfigs.
                FyiConfiguration activeConfig = FyiEngine.findByType(activeConfigs, typeCode);
                m_sectionByCode.put(typeCode, new FyiSectionData(next, activeConfig));
            }

        }

        public FyiSectionData getSection(String typeCode) {
            return m_sectionByCode.get(typeCode);
        }

        /**
         * Produces one configuration per section from its current values; the order follows
         * HashMap iteration, not the original list.
         */
        public List<FyiConfiguration> buildActiveList() {
            AppLog.info("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");
            List<FyiConfiguration> res = new ArrayList<FyiConfiguration>();
            for (FyiSectionData data : m_sectionByCode.values()) {
                FyiConfiguration activeConfig = data.buildActiveConfiguration();
                res.add(activeConfig);
            }
            return res;
        }
    }

}
