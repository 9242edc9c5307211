/*
 * Handles IB Key push traffic: a one-shot registration with the push service that stores the
 * returned registration id in IB Key preferences, the reset of that registration, and handlers
 * that turn incoming payloads into system notifications or a started activity. The payloads are
 * seamless login, debit card preauthorization, customer verification and generic messages. The
 * pending flag links registerForPushIfNeeded and unregisterFromPush, so registration runs once
 * until an unregister re-arms it. The JSON handlers log failed field lookups instead of throwing
 * them.
 */
package atws.ibkey;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppLog;

import atws.ibkey2.IbKeyPlatform;
import atws.push.PushRegistrationManager;
import atws.shared.ResourceIds.StringIds;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.raltara.SstAccessController;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.util.NotificationHelper;

import com.ib.ibkey.model.IbKeyModel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.control.Control;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   IB Key push manager
 */
public class IbKeyPushManager {
    /**
     * Starts true so the first registerForPushIfNeeded call registers; unregisterFromPush sets it
     * back to true.
     */
    private static AtomicBoolean pushRegistrationPending = new AtomicBoolean(true);

    /**
     * 5 seconds, which is 5000 ms; a seamless push arriving this soon after the last recorded
     * challenge is dropped.
     */
    private static final long DOUBLE_CHALLENGE_WINDOW_MSEC = TimeUnit.SECONDS.toMillis(5);

    public static void registerForPushIfNeeded() {
        // The atomic getAndSet lets only one caller through, even when several calls race, until
        // the flag is re-armed.
        if (pushRegistrationPending.getAndSet(false)) {
            if (ApplicationSettings.instance.isRaltaRaDebugInNotificationBar()) {
                NotificationHelper.showDebugNotification("registerForPushIfNeeded", "registerForPushIfNeeded", "registerForPushIfNeeded...");
            }

            IbKeyPlatform ibKeyPlatform = new IbKeyPlatform(Providers.getServiceProvider().getApplication());

            new PushRegistrationManager().register(new PushRegistrationManager.RegistrationCallback() {

                @Override
                public String getSenderId() {
                    return ibKeyPlatform.getPrefString("GcmSenderId");
                }

                @Override
                public String getPushToken() {
                    return "YOUR_GCM_SENDER_ID";
                }

                @Override
                public String getAppId() {
                    // Reads the registration id stored by an earlier onRegistered.
                    return ibKeyPlatform.getPrefString("GcmRegistrationId");
                }

                @Override
                public void onRegistered(PushRegistrationManager.RegistrationResult result) {
                    boolean isNewlyRegistered = result.isNewRegistration();
                    String registrationId = result.getToken();
                    // Read before any store below, so it holds the previously saved id to compare
                    // with the new one.
                    String storedRegistrationId = getAppId();
                    if (ApplicationSettings.instance.isRaltaRaDebugInNotificationBar()) {
                        NotificationHelper.showDebugNotification("registerForPushIfNeeded", "register OK. new=" + isNewlyRegistered, "id=" + registrationId);
                    }

                    if (IbKeyModel.isActive()) {
                        AppLog.logWithFlag(String.format("IbKeyPushManager.registerForPushIfNeeded.onOk() " + "isNewlyRegistered=%s; registrationId=%s, stored registrationId=%s", isNewlyRegistered, registrationId, storedRegistrationId), true);
                    }

                    // Preferences are rewritten only for a new registration or a changed id;
                    // otherwise the stored values stay as they are.
                    if (isNewlyRegistered || !AppLog.areEqual(registrationId, storedRegistrationId)) {
                        ibKeyPlatform.storePrefString("GcmSenderId", "YOUR_GCM_SENDER_ID");
                        ibKeyPlatform.storePrefString("GcmRegistrationId", registrationId);
                    }
                }

                @Override
                public void onFailed(String reason) {
                    // Only logs: the pending flag stays false, so no new attempt happens until
                    // unregisterFromPush re-arms it.
                    AppLog.logAlert("IbKeyPushManager.registerForGcmService.error() " + reason);
                }
            });
        }
    }

    public static void unregisterFromPush() {
        // Re-arms registration so the next registerForPushIfNeeded call registers again.
        pushRegistrationPending.getAndSet(true);
        SstAccessController pushRegistry = BaseClient.getInstance().getPushRegistry();
        // Auth on the push registry is reset only when an initial token is loaded.
        if (pushRegistry.loadInitialToken() != null) {
            pushRegistry.resetAuth();
        }
        IbKeyPlatform ibKeyPlatform = new IbKeyPlatform(Providers.getServiceProvider().getApplication());
        // A new platform object starts active, so this clearing write is not refused.
        ibKeyPlatform.storePrefString("GcmRegistrationId", null);
    }

    public static void processIbKeySeamlessMessage(String authUrl) {
        AppLog.info("processIbKeySeamlessMessage() authUrl=" + authUrl);

        // When IB Key is not supported, the push is logged and dropped.
        if (!IbKeyModel.isSupported()) {
            AppLog.logError("Seamless Push arrived but DSA (IB Key) is not activated. This Push is ignored.", null);
            return;
        }
        BaseTwsPlatform application = BaseTwsPlatform.getCurrent();
        // The activity is started directly only when the platform exists, supports offline use and
        // is not the current active one; every other case posts a notification.
        if (application != null && application.supportsOffline() && !BaseTwsPlatform.isCurrentActive()) {
            Control control = Control.getInstance();
            String lastSdsaChallenge = control.getLastChallenge();
            // The time check runs only when a last challenge was recorded; with none, the activity
            // starts at once.
            if (AppLog.isNotEmpty(lastSdsaChallenge)) {
                long measTime = control.getLastChallengeTime();
                long now = System.currentTimeMillis();
                // For example, a challenge at 1000 ms and now at 4000 ms gives passed 3000, which
                // is under 5000, so the push is ignored; at 7000 ms passed is 6000 and the
                // activity starts.
                long passed = now - measTime;
                AppLog.debug("processIbKeySeamlessMessage() lastSdsaChallenge=" + lastSdsaChallenge + "; passed=" + passed);
                if (passed < DOUBLE_CHALLENGE_WINDOW_MSEC) {
                    AppLog.debug(" DOUBLE_CHALLENGE passed=" + passed + "; ignoring seamless");
                    return;
                }
            }
            startIbKeyChallengeActivity(authUrl);
        } else {
            sendIbKeyChallengeSystemNotify(authUrl);
        }
    }

    public static void processIbKeyPreauth(JSONObject jsonObject) {

        AppLog.info("processIbKeyPreauth() jsonObject=" + jsonObject);

        try {
            // getString throws JSONException for a missing key; the catch below logs it, so an
            // incomplete payload posts no notification.
            String amount = jsonObject.getString("debitcard.AMOUNT");
            String currency = jsonObject.getString("debitcard.CURRENCY");
            String merchantName = jsonObject.getString("debitcard.MERCHANT_NAME");
            String prn = jsonObject.getString("debitcard.PRN");
            String timeSent = jsonObject.getString("debitcard.TIME_SENT");

            AppLog.info("amount=" + amount + "; currency=" + currency + "; merchant=" + merchantName + "; prn=" + prn + "; timeSent=" + timeSent);

            sendIbKeyDebitCardSystemNotify(merchantName, currency, amount, prn, timeSent);

        } catch (Exception e) {
            AppLog.logError("error in processIbKeyPreauth : " + e, e);
        }
    }

    public static void processIbKeyCustomerVerification(JSONObject jsonObject) {

        AppLog.info("processIbKeyCustomerVerification() jsonObject=" + jsonObject);

        try {
            // Any missing field aborts the handler through the catch below, before a notification
            // is built.
            String custVerifyTSForHash = jsonObject.getString("custVerify.timestampForHash");
            String custVerifyUserAccount = jsonObject.getString("custVerify.user_id");
            String custVerifyCustVerifyCode = jsonObject.getString("custVerify.custVerifyCode");
            AppLog.info(" custVerifyCode=" + custVerifyCustVerifyCode + " timestampForHash=" + custVerifyTSForHash + " userId=" + custVerifyUserAccount);

            sendIbKeyCustomerVerificationSystemNotify(custVerifyTSForHash, custVerifyUserAccount, custVerifyCustVerifyCode);

        } catch (Exception e) {
            AppLog.logError("error in processIbKeyCustomerVerification : " + e, e);
        }
    }

    public static void processGeneralMessage(JSONObject jsonObject, String id) {

        AppLog.info("processGeneralMessage() jsonObject=" + jsonObject);

        try {
            Application application = Providers.getServiceProvider().getApplication();
            String packageName = application.getApplicationContext().getPackageName();
            // The launch intent of the app's own package is used, so tapping the notification
            // opens the app's launch activity.
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(packageName);

            String genericMsg = jsonObject.getString("genericmessage.generic_message");
            String title = genericMsg;
            String text = genericMsg;
            // Reuses the customer verification tag; the caller supplies the id.
            String tag = "IbKeyCustomerVerificationNotificationId";

            NotificationHelper.showNotification(application, intent, tag, id, title, text, "processGeneralMessage");

        } catch (JSONException e) {
            // Only JSON lookup failures are caught; other runtime exceptions reach the caller.
            AppLog.logError("error in processGeneralMessage : " + e, e);
        }
    }

    public static void sendIbKeyCustomerVerificationSystemNotify(String custVerifyTSForHash, String custVerifyUserAccount, String custVerifyCustVerifyCode) {
        Application application = Providers.getServiceProvider().getApplication();

        Class<?> startClass = Providers.getNavigation().getCustomerVerificationActivity();

        Intent verifyIntent;
        // The three values travel as one Bundle under a single extra key for the verification
        // activity.
        Bundle params = new Bundle();
        params.putString("custVerifyCode", custVerifyCustVerifyCode);
        params.putString("timestampForHash", custVerifyTSForHash);
        params.putString("userId", custVerifyUserAccount);

        verifyIntent = new Intent(application, startClass);
        verifyIntent.putExtra("atws.customer_verification.params", params);

        // The current time in milliseconds serves as the id, so each verification gets a separate
        // notification id.
        String custVerifyId = Long.toString(System.currentTimeMillis());
        String custVerifyCode = AppResources.getFormattedString(StringIds.TAP_MESSAGE_TO_VERIFY, custVerifyCustVerifyCode);
        String custVerifyTag = "IbKeyCustomerVerificationNotificationId";
        String custVerifySender = "sendIbKeyCustomerVerificationSystemNotify";
        int custVerifyMessageTitle = StringIds.VERIFICATION_RECEIVED;

        NotificationHelper.showNotification(application, verifyIntent, custVerifyTag, custVerifyId, custVerifyMessageTitle, custVerifyCode, custVerifySender);
    }

    public static void sendIbKeyDebitCardSystemNotify(String merchantName, String currency, String amount, String prn, String timeSent) {

        Application application = Providers.getServiceProvider().getApplication();
        Intent preauthIntent = Providers.getNavigation().getPreauthIntent(application, prn, merchantName, amount, currency);
        // The id joins all payload fields, so two identical preauth payloads give the same id.
        String postfix = merchantName + currency + amount + prn + timeSent;
        NotificationHelper.showNotification(application, preauthIntent, "IbKeyCardPreauthNotificationId", postfix, StringIds.AUTHORIZE_TRANSACTION, StringIds.AUTHORIZE_TRANSACTION_DETAILS, "sendIbKeyDebitCardSystemNotify");
    }

    public static void sendIbKeyChallengeSystemNotify(String authUrl) {
        Application application = Providers.getServiceProvider().getApplication();

        Class<?> startClass = Providers.getNavigation().getSeamlessActivity();

        Intent seamleesIntet = new Intent(application, startClass);
        seamleesIntet.putExtra("atws.auth.seamless.auth_url", authUrl);
        // Records when the intent was built, next to the auth URL.
        seamleesIntet.putExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());

        // The auth URL itself is the notification id.
        NotificationHelper.showNotification(application, seamleesIntet, "IbKeyNotificationId", authUrl, StringIds.LOGIN, StringIds.TAP_MESSAGE_TO_COMPLETE_AUTHENTICATION, "sendIbKeyChallengeSystemNotify");
    }

    private static void startIbKeyChallengeActivity(String authUrl) {
        try {
            Application application = Providers.getServiceProvider().getApplication();

            Class<?> startClass = Providers.getNavigation().getSeamlessActivity();

            Intent seamleesIntet = new Intent(application, startClass);
            seamleesIntet.putExtra("atws.auth.seamless.auth_url", authUrl);
            seamleesIntet.putExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
            // NEW_TASK is needed to start an activity from the Application context instead of from
            // an Activity.
            seamleesIntet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            seamleesIntet.setAction(Intent.ACTION_MAIN);

            application.startActivity(seamleesIntet);
        } catch (Exception e) {
            // A failed start is logged only; no notification is posted in its place.
            AppLog.logError("Couldn't start IbKeyChallengeActivity " + e, e);
        }
    }
}
