/*
 * Holds the inputs of the challenge screen: secret strings (primary and secondary challenge,
 * seamless URL) are kept in SecureString fields and returned decrypted, while flags and the
 * arrival time are plain fields. The setters return this so a caller can build an instance in one
 * chained expression, and the controller reads it back through the getters when it picks the
 * challenge mode and starts seamless authentication.
 */
package atws.activity.ibkey.challenge;

import com.ib.settings.SecureString;

class IbKeyChallengeParams {
    private boolean passcodeEnabled;
    private boolean firstUser;
    private long seamlessArrivalTime;
    /**
     * The three SecureString holders are created once and final; setters change their stored value
     * instead of replacing them.
     */
    private final SecureString primaryChallenge = new SecureString();
    private final SecureString secondaryChallenge = new SecureString();
    private final SecureString seamlessAuthUrl = new SecureString();
    private boolean ignoreChallenge;

    /**
     * Built with a null primary challenge and no other settings.
     */
    public static final IbKeyChallengeParams DEFAULT = new IbKeyChallengeParams(null);

    IbKeyChallengeParams(String primaryChallenge) {
        this.primaryChallenge.setValue(primaryChallenge);
    }

    public IbKeyChallengeParams setPasscodeEnabled(boolean passcodeEnabled) {
        this.passcodeEnabled = passcodeEnabled;
        return this;
    }

    public IbKeyChallengeParams setFirstUser(boolean firstUser) {
        this.firstUser = firstUser;
        return this;
    }

    public IbKeyChallengeParams setSeamlessAuthUrl(String seamlessAuthUrl) {
        this.seamlessAuthUrl.setValue(seamlessAuthUrl);
        return this;
    }

    public IbKeyChallengeParams setSeamlessArrivalTime(long seamlessArrivalTime) {
        this.seamlessArrivalTime = seamlessArrivalTime;
        return this;
    }

    public IbKeyChallengeParams setSecondaryChallenge(String secondaryChallenge) {
        this.secondaryChallenge.setValue(secondaryChallenge);
        return this;
    }

    public IbKeyChallengeParams setIgnoreChallenge(boolean ignoreChallenge) {
        this.ignoreChallenge = ignoreChallenge;
        return this;
    }

    public String getPrimaryChallenge() {
        return primaryChallenge.getDecryptedValue();
    }

    public String getSecondaryChallenge() {
        return secondaryChallenge.getDecryptedValue();
    }

    public boolean isPasscodeEnabled() {
        return passcodeEnabled;
    }

    public boolean isFirstUser() {
        return firstUser;
    }

    public String getSeamlessAuthUrl() {
        return seamlessAuthUrl.getDecryptedValue();
    }

    public long getSeamlessArrivalTime() {
        return seamlessArrivalTime;
    }

    public boolean isIgnoreChallenge() {
        return ignoreChallenge;
    }

    /**
     * Returns true when a primary challenge is set.
     */
    public boolean hasPrimaryChallenge() {
        // Asks the holder whether a value is set rather than decrypting it, so the controller can
        // check this before reading the decrypted challenge.
        return !primaryChallenge.isNull();
    }
}
