/*
 * Describes one merchant for the card screens: its server name as the id, a display name, and a
 * formatted expiration period. The display name replaces the standard purchase entry with a
 * localized label. Only a customized display name is parcelled; when reading it back, a missing
 * one falls back to the id object itself, which keeps isDisplayNameCustomized correct across
 * parcelling.
 */
package atws.ibkey.debitcard;

import AlvoVik.DebitCardMerchant;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;
import app.core.DateTimeUtils;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;

/**
 * Merchant model
 */
public class Merchant implements Parcelable {

    private final String merchantId;
    private final String displayName;
    private final String expiration;

    public String getMerchantId() {
        return merchantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExpiration() {
        return expiration;
    }

    public boolean isDisplayNameCustomized() {
        // Compares references, not text: the name counts as customized only when it is a different
        // String object from merchantId, as happens when resolveDisplayName returns the localized
        // label.
        return merchantId != displayName;
    }

    public Merchant(DebitCardMerchant merchant) {
        this.merchantId = merchant.name;
        this.displayName = resolveDisplayName(merchant.name, merchant.standard);
        // The timeout is scaled by 1000L in long arithmetic before formatting, so 90 becomes
        // 90000.
        this.expiration = DateTimeUtils.formatDuration(merchant.timeout * 1000L);
        // A null formatted period is only logged; the merchant is still built.
        if (this.expiration == null) {
            AppLog.debug("Expiration period (timeout) is " +
                    merchant.timeout + "ms for " + merchant.name + " merchant.");
        }
    }

    private Merchant(final Parcel in) {
        this.merchantId = in.readString();
        final String displayName = in.readString();
        this.expiration = in.readString();
        // in case there is no display name
        // merchantId is used a display name
        this.displayName = displayName == null ? merchantId : displayName;
    }

    private String resolveDisplayName(String displayName, boolean standard) {
        // Only a standard merchant named standard purchase, in any letter case, gets the localized
        // label; any other name is returned as the same object.
        return standard && standardPurchaseName.equalsIgnoreCase(displayName)
                ? AppResources.getString(ResourceIds.StringIds.IBKEY_DEBITCARD_MERCHANT_STANDARD)
                : displayName;
    }

    private static String standardPurchaseName = "standard purchase";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantId);
        // no need to serialize display name unless it's customized
        dest.writeString(isDisplayNameCustomized() ? displayName : null);
        dest.writeString(expiration);
    }

    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {

        public Merchant parseParcel(final Parcel source) {
            return new Merchant(source);
        }

        public Merchant[] createArray(final int size) {
            return new Merchant[size];
        }

        @Override
        public Merchant createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public Merchant[] newArray(int size) {
            return createArray(size);
        }
    };

    @Override
    public String toString() {
        return displayName;
    }
}
