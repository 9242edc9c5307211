/*
 * Shows how much the user can spend, or a check button when no amount is known, and how long ago
 * the amount was fetched. showAmount takes an amount text and a timestamp; only a non-empty text
 * with a positive timestamp is stored and displayed, and any other pair switches the panel back to
 * the check button. For an English default locale a background UpdatedTicker thread counts the age
 * in 2 second steps and posts relative text such as "30 seconds ago" to the UI thread. Other
 * locales get a fixed "updated on" time. Callers must call stopTicker to end the thread.
 */
package atws.activity.ibkey.debitcard;

import android.view.View;
import android.widget.TextView;

import app.core.AppLog;

import atws.app.R;
import atws.ibkey.debitcard.HowMuchCanISpendAction;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class HowMuchCanISpendPanel {

    interface OnCheckClickListener {
        void onCheckClicked();
    }

    final private OnCheckClickListener listener;
    private String amountText;
    /**
     * -1 until a valid amount has been shown; getTimestamp returns it as it stands.
     */
    private long timestampMillis = -1;

    private TextView howMuchLabel, checkButton, youCanSpendLabel, availableAmount, updatedText;
    private static final String justNowText = AppResources.getString(R.string.IBKEY_UPDATED_JUST_NOW);
    private static final String secondsAgoText = AppResources.getString(R.string.IBKEY_UPDATED_X_SECONDS_AGO);
    private static final String oneMinuteAgoText = AppResources.getString(R.string.IBKEY_UPDATED_ONE_MINUTE_AGO);
    private static final String minutesAgoText = AppResources.getString(R.string.IBKEY_UPDATED_X_MINUTES_AGO);
    private static final String onDateText = AppResources.getString(R.string.IBKEY_UPDATED_ON_X);
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private UpdatedTicker ticker;
    /**
     * Relative age texts are used only when the default locale's language equals English's
     * language code.
     */
    private boolean isEnglish = AppLog.equalsIgnoreEmpty(Locale.ENGLISH.getLanguage(), Locale.getDefault().getLanguage());

    /**
     * Splits the age in seconds into display ranges. Each bucket has a step: within a bucket the
     * text changes only when age/step changes, and a step of 0 means the text is fixed for the
     * whole range.
     */
    private enum UpdatedAgeBucket {
        LESS_THAN_TEN_SECONDS(0, 9, 0) {
            @Override
            String formatText(long secondsAgo) {
                return justNowText;
            }
        },
        LESS_THAN_ONE_MINUTE(10, 59, 10) {
            @Override
            String formatText(long secondsAgo) {
                return String.format(secondsAgoText, secondsAgo);
            }
        },
        LESS_THAN_TWO_MINUTES(60, 119, 0) {
            @Override
            String formatText(long secondsAgo) {
                return oneMinuteAgoText;
            }
        },
        /**
         * The minimum 119 overlaps the bucket above, but forElapsed returns the first matching
         * bucket in declaration order, and the ticker passes only multiples of 10. For example,
         * 130 and 170 both give 130/60 = 2 and 170/60 = 2, so no new text is posted, while 180
         * gives 3 and shows "3 minutes".
         */
        MORE_THAN_TWO_MINUTES(119, Long.MAX_VALUE, 60) {
            @Override
            String formatText(long secondsAgo) {
                return String.format(minutesAgoText, secondsAgo / 60);
            }
        };

        private long min;
        private long max;
        private long step;

        UpdatedAgeBucket(long min, long max, long step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        boolean inRange(long secondsAgo) {
            return secondsAgo >= min && secondsAgo <= max;
        }

        boolean sameStep(long secondsAgo, long last) {
            if (step == 0) {
                return true;
            }
            return (secondsAgo / step == last / step);
        }

        abstract String formatText(long secondsAgo);

        /**
         * Returns null only for a negative age, which the ticker never produces because its
         * constructor clamps the age at zero.
         */
        static UpdatedAgeBucket forElapsed(long elapsed) {
            for (UpdatedAgeBucket bucket : values()) {
                if (bucket.inRange(elapsed)) {
                    return bucket;
                }
            }
            return null;
        }
    }

    HowMuchCanISpendPanel(View view, String initialAmount, long timestampMillis, final OnCheckClickListener listener) {
        this.listener = listener;
        // When spending checks are turned off, the whole container is hidden and the constructor
        // returns early, leaving the view fields null and showing no amount.
        if (!HowMuchCanISpendAction.allowSpend.valueOr(true)) {
            view.findViewById(R.id.hmcisContainer).setVisibility(View.GONE);
            return;
        }

        howMuchLabel = (TextView) view.findViewById(R.id.howMuchCanISpendLabel);
        checkButton = (TextView) view.findViewById(R.id.checkButton);
        youCanSpendLabel = (TextView) view.findViewById(R.id.youCanSpendLabel);
        availableAmount = (TextView) view.findViewById(R.id.availableAmount);
        updatedText = (TextView) view.findViewById(R.id.updated);
        checkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onCheckClicked();
            }
        });
        
        showAmount(timestampMillis, initialAmount);
    }

    String getAmountText() {
        return amountText;
    }

    long getTimestamp() {
        return timestampMillis;
    }

    void update(HowMuchCanISpendAction.HowMuchCanISpendResult response) { 
        showAmount(response.getTimestamp(), response.getBalanceText());
    }

    private void showAmount(long timestamp, String text) {
        // An invalid pair leaves the previous amount and timestamp stored, but still hides the
        // amount views and shows the check button.
        boolean validResponse = AppLog.isNotEmpty(text) && timestamp > 0;
        if (validResponse) {
            this.amountText = text;
            availableAmount.setText(text);
            this.timestampMillis = timestamp;
           
            refreshUpdated();
        }
        applyVisibility(validResponse);
    }

    private void refreshUpdated() {
        if (isEnglish) {
            // Any running ticker is stopped before a new one starts, so a refresh never leaves two
            // threads writing the same text.
            stopTicker();
            ticker = new UpdatedTicker(timestampMillis);
            ticker.start();
        } else {
            updatedText.setText(String.format(onDateText, timeFormat.format(new Date(timestampMillis))));
        }
    }

    void stopTicker() {
        if (ticker != null) {
            ticker.requestStop();
            ticker = null;
        }
    }

    private void applyVisibility(boolean hasTextResponse) {
        UiUtils.setVisibleOrGone(howMuchLabel, !hasTextResponse);
        UiUtils.setVisibleOrGone(checkButton, !hasTextResponse);
        UiUtils.setVisibleOrGone(youCanSpendLabel, hasTextResponse);
        UiUtils.setVisibleOrGone(availableAmount, hasTextResponse);
        UiUtils.setVisibleOrGone(updatedText, hasTextResponse);
    }

    private class UpdatedTicker extends Thread {
        /**
         * Written from another thread, so it is volatile; the loop checks it only after each
         * sleep.
         */
        private volatile boolean running = true;
        /**
         * Age is wall-clock time since the timestamp, rounded down to whole seconds; a timestamp
         * in the future counts as 0.
         */
        private UpdatedTicker(long timestamp) {
            if (timestamp == 0)  {
                elapsedSeconds = 0;
            } else {
                long delta = System.currentTimeMillis() - timestamp;
                elapsedSeconds = Math.max(delta, 0) / 1000;
            }
        }

        private Runnable bucketUpdater = new Runnable() {
            @Override
            public void run() {
                UpdatedAgeBucket bucket;
                long lastValue;
                // Locks the ticker, the same object advanceBucket locks, so the two blocks
                // exclude each other.
                synchronized (UpdatedTicker.this) {
                    bucket = currentBucket;
                    lastValue = lastBucketSeconds;
                }

                if (bucket != null) {
                    String text = bucket.formatText(lastValue);
                    updatedText.setText(text);
                }
            }
        };

        private long elapsedSeconds;
        private long lastBucketSeconds;
        private UpdatedAgeBucket currentBucket;

        /**
         * After the start the age is advanced by the sleep length and not read again from the
         * clock. A stop request takes effect only after the current 2 second sleep, while an
         * interrupt ends the loop through the catch.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    if (advanceBucket()) {
                        BaseTwsPlatform.post(bucketUpdater);
                    }
                    Thread.sleep(2000);
                    elapsedSeconds += 2;
                    if (!running) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                AppLog.logException(e);
            }
        }

        private boolean advanceBucket() {
            // Rounds down to 10 seconds, for example 37 gives 30. A value of 0 is not skipped
            // here, so the first pass with currentBucket still null always posts "just now".
            long value = elapsedSeconds / 10 * 10;
            if (value == lastBucketSeconds && value != 0) {
                return false;
            }

            UpdatedAgeBucket newBucket = UpdatedAgeBucket.forElapsed(value);

            // Skips posting when the bucket is unchanged and the value is within the same step;
            // for example 30 after 20 is a new 10 second step and is posted.
            if (currentBucket != null && currentBucket == newBucket && newBucket.sameStep(value, lastBucketSeconds)) {
                return false;
            }

            synchronized (this) {
                currentBucket = newBucket;
                lastBucketSeconds = value;
            }
            return true;
        }

        private void requestStop() {
            this.running = false;
        }
    }
}
