/*
 * Holds a phone number with its locale and a type, and maps app-side phone types to and from the
 * API's phone type values. Each type's label comes from the app environment.
 */
package com.ib.ibkey.model.listeners;

import com.ib.settings.AppContext;

public class PhoneNumber {

    private String number;
    private String locale;
    private PhoneType type;

    public String getNumber() {
        return number;
    }

    public String getLocale() {
        return locale;
    }

    public PhoneType getType() {
        return type;
    }

    public PhoneNumber(String number, String locale, PhoneType type) {
        this.number = number;
        this.locale = locale;
        this.type = type;
    }

    @Override
    public String toString() {
        return "PhoneNumber{" +
                "number='" + number + '\'' +
                ", locale='" + locale + '\'' +
                ", phoneType=" + type +
                '}';
    }

    public enum PhoneType {
        /**
         * Each constant wraps one API value: WORK stands for MOBILE_WORK and OTHER for
         * MOBILE_OTHER.
         */
        MOBILE(AlvoVik.PhoneType.MOBILE), WORK(AlvoVik.PhoneType.MOBILE_WORK), OTHER(AlvoVik.PhoneType.MOBILE_OTHER);

        private final String displayName;
        private final AlvoVik.PhoneType apiType;

        public AlvoVik.PhoneType getApiType() {
            return apiType;
        }

        PhoneType(AlvoVik.PhoneType apiType) {
            // The label is looked up once, when the enum is first loaded, so AppContext's
            // environment must be ready before PhoneType is first used.
            this.displayName = AppContext.getEnvironment().getDisplayName(apiType);
            this.apiType = apiType;
        }

        @Override
        public String toString() {
            // Converting a constant to a string gives the environment's label, not the constant's
            // name.
            return displayName;
        }

        /**
         * Scans the three constants and compares by reference. A null or unmatched apiType throws
         * a RuntimeException.
         */
        public static PhoneType fromApiType(AlvoVik.PhoneType apiType) {
            for (PhoneType type : PhoneType.values()) {
                if (type.apiType == apiType) {
                    return type;
                }
            }

            throw new RuntimeException("Unsupported PhoneType: " + apiType);
        }
    }
}
