// Stand-in for com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2, the capture workflow screen of
// the camera SDK (not served). A plain stand-in: it captures nothing; leaving it gives RESULT_CANCELED, and a
// ShutdownEvent posted on the EventBus ends it with RESULT_CANCELED and the event's reason as the result code.
package com.lanlazo.misnap.misnapworkflow_UX2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlazo.misnap.events.ShutdownEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MiSnapWorkflowActivity_UX2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ShutdownEvent event) {
        setResult(RESULT_CANCELED, new Intent().putExtra("com.lanlazo.misnap.ResultCode", event.errorReason));
        finish();
    }
}
