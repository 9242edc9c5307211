package atws.shared.ui;

import android.support.annotation.UiThread;
import android.view.View;

public class RepeatClickListener extends RepeatableTouchListener {

    /**
     * View#performClick() must be called in the UI thread.
     */
    @UiThread
    @Override
    public void onRepeat(View v){
        // This runs on the UI thread because RepeatTask posts it through the view.
        v.performClick();
    }
}
