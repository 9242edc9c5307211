/*
 * Carries the card type and three free-form detail strings for a card preauthorization, and lets
 * them travel between Android components as a Parcelable. PreauthorizeAction reads every field
 * when it builds its server request. The type is fixed at construction, while the three details
 * are filled in by setters.
 */
package atws.ibkey.debitcard;

import AlvoVik.DebitCardInfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CardDetails
 */
public class CardDetails implements Parcelable {

    private DebitCardInfo cardType;
    private String detailOne;
    private String detailTwo;
    private String detailThree;

    @Deprecated
    public DebitCardInfo getCardType() {
        return cardType;
    }

    public String getDetailOne() {
        return detailOne;
    }

    public String getDetailTwo() {
        return detailTwo;
    }

    public String getDetailThree() {
        return detailThree;
    }

    public void setDetailOne(String detailOne) {
        this.detailOne = detailOne;
    }

    public void setDetailTwo(String detailTwo) {
        this.detailTwo = detailTwo;
    }

    public void setDetailThree(String detailThree) {
        this.detailThree = detailThree;
    }

    public CardDetails(DebitCardInfo cardType) {
        this.cardType = cardType;
    }

    /**
     * Reads back exactly what writeToParcel wrote: first the enum ordinal, then a three-element
     * string array whose length must match the array passed here.
     */
    private CardDetails(final Parcel in) {
        //noinspection ConstantConditions
        this.cardType = DebitCardInfo.values()[in.readInt()];
        final String[] details = new String[3];
        in.readStringArray(details);
        this.detailOne = details[0];
        this.detailTwo = details[1];
        this.detailThree = details[2];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type travels as its ordinal, so cardType must be non-null here, and the reader
        // indexes DebitCardInfo.values() with the same enum order.
        dest.writeInt(this.cardType.ordinal());
        dest.writeStringArray(new String[]{detailOne, detailTwo, detailThree});
    }

    public static final Creator<CardDetails> CREATOR = new Creator<CardDetails>() {

        public CardDetails parseParcel(final Parcel source) {
            return new CardDetails(source);
        }

        public CardDetails[] createArray(final int size) {
            return new CardDetails[size];
        }

        @Override
        public CardDetails createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public CardDetails[] newArray(int size) {
            return createArray(size);
        }
    };
}
