/*
 * Describes one entry of a page configuration menu: a title, an item type, a click action, an
 * optional follow-up action, a current value and a key. The item type decides the layout, whether
 * a click runs the action, whether the dialog closes afterwards and whether the entry is drawn as
 * a checkbox. Separators come from their own constructor; every other item goes through the
 * seven-argument constructor, which the shorter overloads delegate to with enabled set to true and
 * no follow-up action.
 */
package atws.shared.activity.config2;

import app.core.AppLog;

import atws.shared.localization.AppResources;

/**
 * An item of a page configuration menu: an action, a text field, a checkbox or a separator.
 */
public class PageConfigItem<T> {

    /**
     * Each kind of menu entry; the methods below group them so callers test behaviour rather than
     * individual constants.
     */
    public enum ItemType {
        ACTION,
        ACTION_DO_NOT_DISMISS,
        TEXT_FIELD,
        CHECK_BOX,
        CHECK_BOX_DISMISS,
        SEPARATOR {
            @Override
            public int getLayoutResId() {
                // Only the separator uses a different layout; every other constant falls back to
                // the shared item layout.
                return AppResources.LayoutIds.separator_1dp_with_margin;
            }
        };

        /**
         * Override this if your item does not use default layout {@link AppResources.LayoutIds#page_config_item}.
         */
        public int getLayoutResId() {
            // Despite its name, iconResId holds the default item layout id.
            return iconResId;
        }

        public boolean isActionable() {
            // Checkbox types are excluded, so a checkbox click only toggles its value.
            return this == ACTION || this == ACTION_DO_NOT_DISMISS || this == TEXT_FIELD;
        }

        public boolean dismissesDialog() {
            // ACTION_DO_NOT_DISMISS and plain CHECK_BOX leave the dialog open; SEPARATOR never
            // dismisses.
            return this == ACTION || this == TEXT_FIELD || this == CHECK_BOX_DISMISS;
        }

        public boolean isCheckBox() {
            return this == CHECK_BOX || this == CHECK_BOX_DISMISS;
        }

        private final int iconResId = AppResources.LayoutIds.page_config_item;
    }

    private final String title;
    private final ItemType type;
    private final Runnable action;    // Action to be done when item is clicked. If it is switch item, the value will be available from 'value' attribute.
    /**
     * Not final, so a checkbox or text field can store its new state through setValue after
     * creation.
     */
    private T value;
    private final boolean enabled;
    private final Runnable afterAction;
    private final String key;   // Unique id of the item.

    public String getTitle() {
        return title;
    }

    public ItemType getType() {
        return type;
    }

    public Runnable getAction() {
        return action;
    }

    public T getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Runnable getAfterAction() {
        return afterAction;
    }

    public boolean hasAfterAction() {
        return afterAction != null;
    }

    public String getKey() {
        return key;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Separator constructor
     */
    public PageConfigItem(final ItemType type) {
        // Rejects every other type, so each non-separator item must carry a title, action and key
        // through the other constructors.
        if (type != ItemType.SEPARATOR) {
            throw new IllegalArgumentException("Use this constructor only for separator menu item");
        }
        this.title = null;
        this.type = type;
        this.action = null;
        this.value = null;
        this.enabled = true;
        this.afterAction = null;
        // All separators share this key, so the key is not unique for them.
        this.key = "Separator";
    }

    public PageConfigItem(final String title, final ItemType type, final Runnable action, final T value, final String key) {
        this(title, type, action, value, true, key, null);
    }

    public PageConfigItem(final String title, final ItemType type, final Runnable action, final T value, final String key, final Runnable afterAction) {
        this(title, type, action, value, true, key, afterAction);
    }

    public PageConfigItem(final String title, final ItemType type, final Runnable action, final T value, final boolean enabled, final String key) {
        this(title, type, action, value, enabled, key, null);
    }

    public PageConfigItem(final String title, final ItemType type, final Runnable action, final T value, final boolean enabled, final String key, final Runnable afterAction) {
        this.title = title;
        this.type = type;
        this.action = action;
        this.value = value;
        this.enabled = enabled;
        this.afterAction = afterAction;
        // A null or empty key is logged and replaced with the literal "NULL" rather than rejected,
        // so items built this way share that key.
        if (AppLog.isNullOrEmpty(key)) {
            AppLog.debug("Trying to create PageConfigContext in " + title + " with no id!");
            this.key = "NULL";
        } else {
            this.key = key;
        }
    }

}
