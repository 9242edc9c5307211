// Stand-in for com.lanlazo.misnap.params.CameraParamMgr (the camera SDK, not served), with the members that the
// project's camera files call: it reads the camera parameters of the job settings.
package com.lanlazo.misnap.params;

import org.json.JSONObject;

public class CameraParamMgr {

    private final JSONObject m_params;

    public CameraParamMgr(JSONObject params) {
        m_params = params;
    }

    /**
     * 0 (the default) for the back camera, otherwise the front one.
     */
    public int getUseFrontCamera() {
        return m_params.optInt("UseFrontCamera", 0);
    }
}
