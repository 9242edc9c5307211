/*
 * Handles FYI traffic. JSON payloads are logged and then handed to the field writer together with
 * this handler. Text that comes by the text path is either the end-of-responses marker, which
 * stops the engine, or an unexpected error that is only logged as an alert.
 */
package handlers;

import app.core.AppLog;
import app.fyi.message.JsonFieldWriter;
import fyi.FyiEngine;
import messages.MessageProxy;

import org.json.JSONObject;

public class FyiHandler extends JsonHandler implements Checkable, Typed {
    private final JsonFieldWriter<JsonHandler> writer;
    private final FyiEngine listener;

    public FyiHandler(JsonFieldWriter<JsonHandler> writer, FyiEngine listener) {
        this.writer = writer;
        this.listener = listener;
    }

    @Override
    protected void handleJson(JSONObject json, MessageProxy message) {
        AppLog.logWithFlag("processJson: "+json, true);
        writer.write(json, this);
    }

    @Override
    public String getType() {
        return "FYI";
    }

    @Override
    public void showMessage(String txt) {
        // Only the exact string "No more responses" stops the engine. A null text falls through to
        // the alert, because equals is called on the literal.
        if("No more responses".equals(txt))
            listener.stop();
        else
            AppLog.logAlert("FYI related errors should be received via JSON (apart from NoMore), but it's arrived via FIX. Message = " + txt);
    }
}
