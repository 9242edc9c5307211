package com.ib.ibkey.model.listeners;

import com.ib.ibkey.model.IbKeyModel;

public interface PhoneTypeCallback {

    /**
     * Phone type removal result callback
     *
     * @param result action result
     */
    void onPhoneTypeRemoved(IbKeyModel.ActionResult result);

    /**
     * Phone type disable/enable result callback
     *
     * @param result action result
     */
    void onDisableEnableResult(IbKeyModel.ActionResult result);

}
