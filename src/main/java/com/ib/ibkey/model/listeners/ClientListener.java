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
     * Handshake result callback
     *
     * @param smsResult SMS result
     */
    void onHandshake(ActivationModel.SmsResult smsResult);

    /**
     * Session image callback
     *
     * @param type         second factor type
     * @param enUrl        URL string
     * @param image        image to use
     * @param snackMessage message to show
     */
    void onSessionImage(SecondFactorType type, String enUrl, Bitmap image,
                        String snackMessage);

}
