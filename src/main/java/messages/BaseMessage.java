package messages;

import com.connection.fix.FixUtils;

public abstract class BaseMessage extends FixUtils {

    /**
     * Encoding errors are passed to the single registered listener.
     */
    @Override
    protected void onEncodingError() {
        ErrorNotifier.notifyListener();
    }

}
