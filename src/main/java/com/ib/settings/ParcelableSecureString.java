/*
 * Lets a SecureString cross an Android Parcel by writing only its stored hex text and restoring it
 * through withEncryptedValue, so the value is never decrypted during transfer; reading it back
 * needs the same environment key bytes.
 */
package com.ib.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableSecureString extends SecureString implements Parcelable {

    public static final Creator<ParcelableSecureString> CREATOR = new Creator<ParcelableSecureString>() {

        @Override
        public ParcelableSecureString createFromParcel(Parcel source) {
            return new ParcelableSecureString(source);
        }

        @Override
        public ParcelableSecureString[] newArray(int size) {
            return new ParcelableSecureString[size];
        }
    };

    public ParcelableSecureString(String value) {
        super(value);
    }

    public ParcelableSecureString() {
        super();
    }

    /**
     * A null stored value is written and read back as null, so isNull stays true.
     */
    private ParcelableSecureString(Parcel source) {
        this.withEncryptedValue(source.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getEncryptedValue());
    }

}
