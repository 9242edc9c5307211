package com.ib.ibkey.model.callbacks;

import com.ib.ibkey.model.IbKeyModel;

public interface PhoneTypeListener {

    /**
     * Action result callback
     *
     * @param result action result
     */
    void onPhoneType(IbKeyModel.ActionResult result);
}
