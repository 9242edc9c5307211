/*
 * Lets a screen say whether a back press is sent to the web app; only SEND_ACTION_TO_WEB_APP
 * overrides sendsToWebApp to return true.
 */
package atws.activity.base;

@SuppressWarnings("PublicInnerClass")
public interface BackPressHandler {

    enum BackPressAction {

        SEND_ACTION_TO_WEB_APP {
            public boolean sendsToWebApp() {
                return true;
            }
        },
        DON_NOT_SEND;

        public boolean sendsToWebApp() {
            return false;
        }

    }

    public BackPressAction backPressAction();

}
