/*
 * Asks the server for permission info when the current client token is non-empty and differs from
 * the one last stored, and only if the feature is supported and user storage exists. The response
 * handler stores the current client token and the permission flag, so after a reply later calls
 * with the same token send nothing.
 */
package app.auth;

import app.control.Control;
import app.core.AppLog;

import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import handlers.MessageHandler;

import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class PermissionInfoRequest extends Message2 {

    private static Control getApp() {
        return Control.getInstance();
    }

    public PermissionInfoRequest() {
        // Message type "pi" with the identifier field added.
        super("pi");
        addIdentifier();
    }

    public static void requestPermissionInfoIfNeeded() {
        if (!getApp().getFeatures().isSupported()) {
            return;
        }
        PersistentStore storage = UserPersistentStorage.getStore();
        if (storage != null) {
            final String clientToken = getApp().getClientToken();
            final String storedClientToken = storage.getPermissionTimestamp();
            if (AppLog.isNotEmpty(clientToken) && !AppLog.equalsNullSafe(clientToken, storedClientToken)) {
                PermissionInfoRequest request = new PermissionInfoRequest();
                getApp().sendMessage(request, new PermissionInfoResponseHandler());
            }
        }
    }

    private static class PermissionInfoResponseHandler extends MessageHandler {
        @Override
        protected void handleMessage(MessageProxy message) {
            try {
                Boolean permissionFlag = MessageFields.PERMISSION_FLAG.get(message.getFieldMap());
                // A reply without the flag is stored as TRUE.
                if (permissionFlag == null) {
                    permissionFlag = Boolean.TRUE;
                }
                PersistentStore storage = UserPersistentStorage.getStore();
                if (storage != null) {
                    storage.setPermissionTimestamp(getApp().getClientToken());
                    storage.setOptionPermission(permissionFlag);
                }
            } catch (Exception e) {
                showMessage("cannot handle server response: " + message.toString());
            }
        }

        @Override
        protected void showMessage(String message) {
            AppLog.info("PermissionInfoCommand fail: " + message);
        }
    }
}
