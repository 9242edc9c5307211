/*
 * Holds one contract's account details and keeps them current as messages arrive. applyMessages
 * merges each incoming Message2 into pendingMessages and publishes a fresh snapshot copy when the
 * merge reports true; getMessage reads only from that snapshot. Selected message fields also
 * update the name, the lazily created extra details, the display name, contact fields and the
 * locale, and their field ids go into the returned list. The locale-specific CapabilityMap in
 * settings builds the cached title, so setLocale and reset(true) clear that title. reset always
 * replaces both message buffers.
 */
package app.control;

import chart.CapabilityMap;
import app.prompt.ContractDetails;
import app.prompt.ContractSpec;
import format.FormatMode;
import fields.FieldIds;
import messages.Message2;
import messages.fields.MessageFields;
import app.core.AppLog;
import app.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo {
    private String name;
    private String address;
    private String email;
    private String phone;
    private String displayName;
    private String note;
    private boolean enabled;
    private CapabilityMap settings;
    private String title;
    private ContractDetails extra;
    private final ContractSpec owner;
    /**
     * Both message references are volatile and are only ever replaced, never shared for writing,
     * so a thread calling getMessage sees a whole snapshot, not one that is half merged.
     */
    private volatile Message2 pendingMessages;
    private volatile Message2 snapshot;

    public AccountInfo(ContractSpec contract) {
        this.pendingMessages = new Message2("i");
        this.snapshot = new Message2("i");
        this.owner = contract;
        // Starts from the client-wide map; setLocale later swaps in a locale-specific one.
        this.settings = Control.getInstance().getClientVersionInfo();
    }

    public String getOwnerId() {
        return this.owner != null ? this.owner.getSpecString() : null;
    }

    public ContractSpec getOwner() {
        return this.owner;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getAddress() {
        return this.address;
    }

    public String getName() {
        return this.name;
    }

    public ContractDetails getExtra() {
        return this.extra;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getNote() {
        return this.note;
    }

    public String getExtraKey() {
        return this.extra != null ? this.extra.getKey() : null;
    }

    public String getExtraLabel() {
        return this.extra != null ? this.extra.getLabel() : null;
    }

    public String getExtraIcon() {
        return this.extra != null ? this.extra.getIcon() : null;
    }

    public String getExtraTooltip() {
        return this.extra != null ? this.extra.getTooltip() : null;
    }

    public String getExtraHint() {
        return this.extra != null ? this.extra.getHint() : null;
    }

    public String getExtraAlias() {
        return this.extra != null ? this.extra.getAlias() : null;
    }

    public String getExtraFlag() {
        return this.extra != null ? this.extra.getFlag() : null;
    }

    /**
     * Lets applyMessages set one sub-field at a time without a full ContractDetails in hand; after
     * the first call getExtra is no longer null.
     */
    protected ContractDetails ensureExtra() {
        if (this.extra == null) {
            this.extra = new ContractDetails();
        }

        return this.extra;
    }

    /** Whether the user has more than one account to choose from. */
    public boolean isMultiAccount() {
        // Depends only on the global allocation list, not on this instance, so any two instances
        // give the same answer.
        return Control.getInstance().getAllocationHolder().getAllocations().size() > 1;
    }

    public String resolveName() {
        // The owner's symbol wins unless it is empty or "ZERO". For example, an owner symbol
        // "ZERO" with no extra gives "" rather than null.
        String symbol = this.owner != null ? this.owner.getSymbol() : null;
        return firstNonEmpty(symbol, this.extra != null ? this.extra.getSymbol() : null);
    }

    public String getTitle() {
        // The title is built once from the name and cached. If the name is empty the title is left
        // as it is. setLocale or reset(true) clears the cache so the next call rebuilds it.
        if (AppLog.isEmpty(this.title) && !AppLog.isEmpty(this.name)) {
            this.title = this.getSettings().joinNames(this.name, FormatMode.DEFAULT);
        }

        return this.title;
    }

    public CapabilityMap getSettings() {
        // settings is null after reset(true), so this falls back to the client-wide map instead of
        // returning null.
        return this.settings == null ? Control.getInstance().getClientVersionInfo() : this.settings;
    }

    public void setLocale(String localeId) {
        this.settings = new CapabilityMap(Control.getInstance().getClientVersionInfo(), localeId);
        // Clearing the cached title forces getTitle to rebuild it with the new locale's map.
        this.title = null;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExtra(ContractDetails extra) {
        this.extra = extra;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void setNote(String note) {
        this.note = note;
    }

    protected void setDisplayName(String displayName) {
        // Record separators are replaced only when the owner exists and has a route; otherwise the
        // value is stored as given.
        this.displayName = this.owner != null && this.owner.hasRoute() ? StringUtils.replaceRecordSeparator(displayName) : displayName;
    }

    public void reset(boolean clearExtra) {
        // New buffers are created instead of clearing the old ones, so a thread still holding the
        // previous snapshot is not affected.
        this.pendingMessages = new Message2("i");
        this.snapshot = new Message2("i");
        if (clearExtra) {
            this.settings = null;
            this.title = null;
            this.extra = null;
        }

    }

    public String getMessage(int fieldId) {
        return this.snapshot.getFieldValue(fieldId);
    }

    /**
     * A null flags value leaves the state alone. For example, flags 3 has bit 0 set and enables
     * the account, while flags 2 disables it.
     */
    protected void applyFlags(Long flags) {
        if (flags != null) {
            boolean wasEnabled = this.isEnabled();
            // the lowest bit carries the enabled state
            this.setEnabled(0L != (flags & 1L));
            // The halt notice goes out only on a disabled-to-enabled transition, and only when
            // extra details exist to supply the key.
            if (this.isEnabled() && !wasEnabled && this.extra != null) {
                // With no owner, conid becomes Integer.MAX_VALUE rather than zero before the zero
                // check.
                int conid = this.owner != null ? this.owner.getConid() : Integer.MAX_VALUE;
                if (!AppLog.isNullOrZero(conid)) {
                    Control.getInstance().notifyContractHalted(conid, this.extra.getKey());
                }
            }
        }

    }

    // An empty value or the "ZERO" placeholder falls back to the second value, or to "" if that is empty too.
    public static String firstNonEmpty(String value, String fallback) {
        // For example, ("", "B") gives "B", ("ZERO", null) gives "", and ("A", "B") gives "A".
        if (!AppLog.isNotEmpty(value) || "ZERO".equals(value)) {
            if (AppLog.isNotEmpty(fallback)) {
                value = fallback;
            } else {
                value = "";
            }
        }

        return value;
    }

    public List<Integer> applyMessages(Message2 message) {
        // The snapshot is replaced only when copyFields returns true; otherwise readers keep the
        // previous copy.
        if (this.pendingMessages.copyFields(message, true)) {
            this.snapshot = new Message2(this.pendingMessages);
        }

        // Only fields actually present in the message are touched. A null getter result means the
        // field is absent, not that it should be cleared.
        List<Integer> updatedFields = new ArrayList<>();
        String name = MessageFields.NAME.get(message);
        if (name != null) {
            this.name = name;
            updatedFields.add(FieldIds.NAME);
        }

        String extraKey = MessageFields.EXTRA_KEY.get(message);
        if (extraKey != null) {
            this.ensureExtra().setKey(extraKey);
            updatedFields.add(FieldIds.EXTRA_KEY);
        }

        String displayName = MessageFields.DISPLAY_NAME.get(message);
        if (displayName != null) {
            this.setDisplayName(displayName);
            updatedFields.add(FieldIds.DISPLAY_NAME);
        }

        String email = MessageFields.EMAIL.get(message);
        if (email != null) {
            this.email = email;
            updatedFields.add(FieldIds.EMAIL);
        }

        String phone = MessageFields.PHONE.get(message);
        if (phone != null) {
            // The phone value is stored, but no field id is added to the returned list.
            this.phone = phone;
        }

        String address = MessageFields.ADDRESS.get(message);
        if (address != null) {
            this.address = address;
            updatedFields.add(FieldIds.ADDRESS);
        }

        String extraLabel = MessageFields.EXTRA_LABEL.get(message);
        if (extraLabel != null) {
            this.ensureExtra().setLabel(extraLabel);
            updatedFields.add(FieldIds.EXTRA_LABEL);
        }

        String extraHint = MessageFields.EXTRA_HINT.get(message);
        if (extraHint != null) {
            this.ensureExtra().setHint(extraHint);
            updatedFields.add(FieldIds.EXTRA_HINT);
        }

        String locale = MessageFields.LOCALE.get(message);
        if (locale != null) {
            // This goes through setLocale rather than a plain assignment so the cached title is
            // dropped as well.
            this.setLocale(locale);
            updatedFields.add(FieldIds.LOCALE);
        }

        Boolean extraEnabled = MessageFields.ENABLED.get(message);
        if (extraEnabled != null) {
            this.ensureExtra().setEnabled(extraEnabled.booleanValue());
            updatedFields.add(FieldIds.ENABLED);
        }

        return updatedFields;
    }
}
