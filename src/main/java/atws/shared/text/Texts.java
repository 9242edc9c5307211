package atws.shared.text;

import atws.shared.localization.AppResources;

/**
 * Short access to the localized texts.
 */
public class Texts {

    public static String string(int id) {
        return AppResources.getString(id);
    }
}
