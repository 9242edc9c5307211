/*
 * Builds the job settings for the MiSnap workflow screen it extends: it reads the document type
 * from the launching intent, turns it into a JSON string and writes that back onto the same intent
 * before the superclass starts.
 */
package com.ib;

import android.os.Bundle;

import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import org.json.JSONException;
import org.json.JSONObject;

public class TwsMiSnapActivity extends MiSnapWorkflowActivity_UX2
{
    private JSONObject createMiSnapSettings(String documentType) throws JSONException {
        JSONObject settings = new JSONObject();

        // A missing extra falls back to ACH, so the settings always carry a document type, e.g.
        // {"MiSnapDocumentType":"ACH","config.geo":0}.
        if (documentType == null) documentType = "ACH";

        settings.put("MiSnapDocumentType", documentType);

        settings.put("config.geo", 0);

        return settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String mode = getIntent().getStringExtra("MiSnapDocumentType");
        try {
            JSONObject misnapSettings = createMiSnapSettings(mode);
            getIntent().putExtra("misnap.lanlazo.com.JobSettings", misnapSettings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }
}
