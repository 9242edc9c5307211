package com.ib.ibkey.model.listeners;

import com.ib.ibkey.model.IbKeyModel;

public interface PhoneTypeCallback {

    /**
     * Result of the finish step (activation or recovery under the PIN)
     *
     * @param result action result
     */
    void onFinishResult(IbKeyModel.ActionResult result);

    /**
     * Result of the start step with the user's credentials (login or recovery start)
     *
     * @param result action result
     */
    void onStartResult(IbKeyModel.ActionResult result);

}
