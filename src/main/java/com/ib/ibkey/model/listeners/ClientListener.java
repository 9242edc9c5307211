package com.ib.ibkey.model.listeners;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.auth.AuthToken;
import com.ib.ibkey.model.ActivationModel;

import java.util.ArrayList;

public interface ClientListener extends PhoneTypeCallback {

    /**
     * Entries fetch callback
     *
     * @param list list of available entries
     */
    void onEntries(ArrayList<AuthToken> list);


    /**
     * Result of sending the phone number for the activation SMS
     *
     * @param smsResult SMS result
     */
    void onSmsResult(ActivationModel.SmsResult smsResult);

    /**
     * Second factor callback: the server asks for a second factor of this type
     *
     * @param type         second factor type
     * @param challenge    challenge string
     * @param image        image to use
     * @param url          URL string
     */
    void onSecondFactor(SecondFactorType type, String challenge, Bitmap image,
                        String url);

}
