package atws.activity.ibkey.challenge;

/**
 * What the challenge screen asks for. The fragment stores the mode by ordinal, so the order of the
 * constants is part of the saved state.
 */
public enum ChallengeMode {
    /** PIN and the challenge shown by the login screen. */
    PIN_AND_CHALLENGE,
    /** PIN only; the challenge came with the request. */
    PIN,
    /** PIN only; the challenge comes from the seamless authentication. */
    PIN_SEAMLESS,
    /** PIN only, with the contact-us option, when the challenge is ignored. */
    CONTACT_US_PIN;

    /**
     * The challenge is not typed: it came with the request or from the seamless authentication.
     */
    boolean needsChallenge() {
        return this == PIN || this == PIN_SEAMLESS;
    }

    /**
     * The passcode goes on to finish the authentication instead of being shown to the user.
     */
    boolean finishesAuth() {
        return this != PIN_AND_CHALLENGE;
    }
}
