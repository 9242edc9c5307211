package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Edit text that runs a callback when Back is pressed while the keyboard may be open.
 */
public class EnhancedEditText extends EditText {

    private Runnable backKeyAction;

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackKeyAction(Runnable backKeyAction) {
        this.backKeyAction = backKeyAction;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The action runs only on the up event of the key, so it fires once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && backKeyAction != null) {
            backKeyAction.run();
        }
        // Passes the event on through the normal dispatch path, so Back still behaves as usual
        // afterwards.
        return super.dispatchKeyEvent(event);
    }
}
