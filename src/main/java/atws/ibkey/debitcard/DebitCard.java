/*
 * Wraps an account record as a card model with a masked number computed once at construction. It
 * is parcelled as the number string followed by an enabled byte. maskNumber is a static helper
 * that every constructor uses.
 */
package atws.ibkey.debitcard;

import AlvoVik.AccountInfo;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;

/**
 * DebitCard model
 */
public class DebitCard implements Parcelable {

    private final AccountInfo card;
    private String maskedNumber;

    public String getNumber() {
        return card.number;
    }

    public String getMaskedNumber() {
        return maskedNumber;
    }

    public boolean isEnabled() {
        return card.enabled;
    }

    public void setEnabled(boolean enabled) {
        // Writes through to the wrapped record, which is the caller's own AccountInfo object when
        // the first constructor was used.
        this.card.enabled = enabled;
    }

    public DebitCard(AccountInfo card) {
        this.card = card;
        maskedNumber = maskNumber(card.number);
    }

    public DebitCard(String number, boolean enabled) {
        this.card = new AccountInfo(number, enabled);
        maskedNumber = maskNumber(number);
    }

    private DebitCard(final Parcel in) {
        final String number = in.readString();
        // Fields are read in the order writeToParcel writes them: the number, then one byte where
        // any non-zero value means enabled.
        final boolean enabled = in.readByte() != 0;
        this.card = new AccountInfo(number, enabled);
        maskedNumber = maskNumber(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(card.number);
        dest.writeByte((byte) (isEnabled() ? 1 : 0));
    }

    /**
     * Replaces leading characters with x: the first seven for a 12-character number, otherwise the
     * first half rounded down. Example: 1234567890 becomes xxxxx67890, the 5-character 12345
     * becomes xx345, and a 12-character number keeps only its last five characters. Input that
     * AppLog.isNotEmpty rejects is returned unchanged.
     */
    public static String maskNumber(String maskedNumber) {
        String result = maskedNumber;
        if (AppLog.isNotEmpty(maskedNumber)) {
            final int minTotal = maskedNumber.length();
            final int half = minTotal / 2;
            // 12 character numbers get their first 7 characters masked
            final int minFive = minTotal == 12 ? 7 : half;
            final StringBuilder s = new StringBuilder(maskedNumber);
            for (int i = 0; i< minFive; i++) {
                s.setCharAt(i, 'x');
            }
            result = s.toString();
        }
        return result;
    }

    public static final Creator<DebitCard> CREATOR = new Creator<DebitCard>() {

        public DebitCard parseParcel(final Parcel source) {
            return new DebitCard(source);
        }

        public DebitCard[] createArray(final int size) {
            return new DebitCard[size];
        }

        @Override
        public DebitCard createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public DebitCard[] newArray(int size) {
            return createArray(size);
        }
    };
}
