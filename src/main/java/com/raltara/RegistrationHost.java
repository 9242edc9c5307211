package com.raltara;

/** Hosts that listen for device registration requests from mobile devices.
 * <p>&nbsp;</p>
 * The host executes a handshake of two round trips with the mobile device and
 * creates a push endpoint and key for later communication with the device.
 * <p>&nbsp;</p>
 */
public enum RegistrationHost {

    /**
     * Internal registration host.
     */
    INTERNAL_WIRE_REGISTRATION_HOST {
        @Override public String getValidateSendUrl() {
            return "https://www.push.example/raltara.endpoint.server/endpointgen/validatesend";
        }

        @Override public String getBackupUrl() {
            return null;
        }
    },

    /**
     * Public registration host on the qa environment.
     */
    PUBLIC_WIRE_QA_REGISTRATION_HOST {
        @Override public String getValidateSendUrl() {
            return "https://qa.push.example/raltara.endpoint.server/endpointgen/validatesend";
        }

        @Override public String getBackupUrl() {
            return null;
        }
    },

    /**
     * Public registration host on the production environment.
     */
    PUBLIC_WIRE_REGISTRATION_HOST {
        @Override public String getValidateSendUrl() {
            return "https://www.push.example/raltara.endpoint.server/endpointgen/validatesend";
        }

        @Override public String getBackupUrl() {
            return null;
        }
    };


    /**
     * @return the main url for registering with the host
     */
    public abstract String getValidateSendUrl();


    /**
     * @return the backup url, if any
     */
    public abstract String getBackupUrl();
}
