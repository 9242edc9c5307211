package atws.shared.fyi;

import app.sso.SsoAction;

/**
 * Turns the SSO action text that a notification carries into the action to authenticate.
 */
public class SsoActionResolver {

    /**
     * The text is an SSO link; one that does not parse opens account management, which the FYI
     * settings link to.
     */
    public static SsoAction resolve(String ssoAction) {
        SsoAction action = SsoAction.parse(ssoAction);
        return action != null ? action : SsoAction.ACCT_MGMT;
    }
}
