/*
 * Defines named market data states, each tied to a one-letter code and a display text, and tests
 * availability strings against them. A string may carry several letters, so each check is a
 * substring search and several states can hold at once. The static tests combine these checks, and
 * fromCode returns the first priced state present.
 */
package app.control;

import app.core.AppLog;
import text.TextTemplates;

/**
 * Market data availability flags, each identified by a code letter that may appear in an availability string.
 */
public class MktDataAvailability {

    /**
     * fromCode returns this when no priced code is present; its description is empty.
     */
    public static final MktDataAvailability NONE = new MktDataAvailability("E", "");
    public static final MktDataAvailability REALTIME = new MktDataAvailability("R", TextTemplates.get(TextTemplates.REALTIME_TEXT));
    public static final MktDataAvailability DELAYED = new MktDataAvailability("D", TextTemplates.get(TextTemplates.DELAYED_TEXT));
    public static final MktDataAvailability NO_DATA = new MktDataAvailability("N", TextTemplates.get(TextTemplates.NO_DATA_TEXT));
    public static final MktDataAvailability FROZEN = new MktDataAvailability("F", TextTemplates.get(TextTemplates.FROZEN_TEXT));
    public static final MktDataAvailability SNAPSHOT = new MktDataAvailability("Z", TextTemplates.get(TextTemplates.SNAPSHOT_TEXT));
    public static final MktDataAvailability STALE = new MktDataAvailability("S", TextTemplates.get(TextTemplates.STALE_TEXT));
    public static final MktDataAvailability INDICATIVE = new MktDataAvailability("i", TextTemplates.get(TextTemplates.INDICATIVE_TEXT));
    public static final MktDataAvailability VIRTUAL = new MktDataAvailability("v", TextTemplates.get(TextTemplates.VIRTUAL_TEXT));
    public static final MktDataAvailability PRIMARY = new MktDataAvailability("P", TextTemplates.get(TextTemplates.PRIMARY_TEXT));
    public static final MktDataAvailability SECONDARY = new MktDataAvailability("p", TextTemplates.get(TextTemplates.SECONDARY_TEXT));
    public static final MktDataAvailability WAITING = new MktDataAvailability("W", TextTemplates.get(TextTemplates.WAITING_TEXT));
    /**
     * Shares the waiting text with WAITING, so only the code tells them apart.
     */
    public static final MktDataAvailability WAITING_RETRY = new MktDataAvailability("w", TextTemplates.get(TextTemplates.WAITING_TEXT));
    public static final MktDataAvailability BLOCKED = new MktDataAvailability("B", TextTemplates.get(TextTemplates.BLOCKED_TEXT));
    /** Streaming subscriptions get real time data. */
    public static final MktDataAvailability STREAMING = REALTIME;
    public static final MktDataAvailability DISPLAYED = new MktDataAvailability("d", TextTemplates.get(TextTemplates.DISPLAYED_TEXT));

    private static final MktDataAvailability[] LIVE_STATES = {REALTIME, DELAYED, NO_DATA, FROZEN, SNAPSHOT, STALE, INDICATIVE};
    /**
     * fromCode searches in this order, so a string holding both "P" and "p" resolves to PRIMARY.
     */
    private static final MktDataAvailability[] PRICED_STATES = {PRIMARY, SECONDARY};

    private final String code;
    private final String description;

    private MktDataAvailability(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    /**
     * Codes are case-sensitive, so "D" (delayed) and "d" (displayed) differ; an empty string
     * matches nothing, and "RZ" matches both REALTIME and SNAPSHOT.
     */
    public boolean matches(String availableCode) {
        return AppLog.isNotEmpty(availableCode) ? availableCode.contains(code) : false;
    }

    /**
     * Only primary and secondary states are considered; any other string, such as "R", yields
     * NONE.
     */
    public static MktDataAvailability fromCode(String realtimeStatus) {
        return findMatch(PRICED_STATES, realtimeStatus);
    }

    private static MktDataAvailability findMatch(MktDataAvailability[] items, String availableCode) {
        for (MktDataAvailability item : items) {
            if (item.matches(availableCode)) return item;
        }
        return NONE;
    }

    public static boolean isDelayedOrFrozen(String availableCode) {
        return DELAYED.matches(availableCode) || FROZEN.matches(availableCode);
    }

    public static boolean isLive(String availableCode) {
        // Delayed and frozen codes do not count as live.
        return REALTIME.matches(availableCode) || STALE.matches(availableCode) || INDICATIVE.matches(availableCode);
    }

    public static boolean isIndicative(String instrumentStatusAvailableCode) {
        return INDICATIVE.matches(instrumentStatusAvailableCode);
    }

    /**
     * True for an indicative code without snapshot or virtual: "i" gives true, while "iZ" and "iv"
     * give false.
     */
    public static boolean isIndicativeOnly(String instrumentStatusAvailableCode) {
        return !isSnapshot(instrumentStatusAvailableCode) &&
                isIndicative(instrumentStatusAvailableCode) &&
                !VIRTUAL.matches(instrumentStatusAvailableCode);
    }

    public static boolean isSnapshot(String availableCode) {
        return SNAPSHOT.matches(availableCode);
    }

    public static boolean isPrimary(String availableCode) {
        return PRIMARY.matches(availableCode);
    }

    public static boolean isSecondary(String availableCode) {
        return SECONDARY.matches(availableCode);
    }

    /**
     * Covers both the "W" and "w" codes.
     */
    public static boolean isWaiting(String availableCode) {
        return WAITING.matches(availableCode) || WAITING_RETRY.matches(availableCode);
    }

    public static boolean isWaitingRetry(String availableCode) {
        return WAITING_RETRY.matches(availableCode);
    }

    public static boolean isBlocked(String availableCode) {
        return BLOCKED.matches(availableCode);
    }

    public static boolean isDisplayed(String availableCode) {
        return DISPLAYED.matches(availableCode);
    }

    @Override
    public String toString() {
        return "MktDataAvailability[" + description + "]";
    }
}
