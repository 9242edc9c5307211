/*
 * Holds an item's state: a few fields of its own, plus an AccountInfo store that a subclass
 * creates and that most getters and setters forward to. Two Message2 sets carry field values.
 * applyOverrides merges incoming values into defaults and republishes them as overrides.
 * getOverrideValue reads overrides before falling back to the store, and reset clears both sets
 * and the store together.
 */
package app.control;

import app.core.AppLog;
import app.prompt.ContractDetails;
import app.prompt.ContractSpec;
import chart.CapabilityMap;
import messages.Message2;
import text.TextTemplates;

public abstract class BaseItem  {
	private String name;
	private int count;
	private String description;
	/**
	 * Both sets are volatile, so readers on other threads see a replacement made by applyOverrides
	 * or reset. Defaults collects merged values in place, while overrides is only ever swapped for
	 * a new Message2 built from defaults.
	 */
	private volatile Message2 defaults = new Message2("i"); 
	private volatile Message2 overrides = new Message2("i");
	private final String key;

	private final AccountInfo state;

	public BaseItem(ContractSpec contractSpec, String key) {
		this.key = key;
		// The key is set before createStore runs, so an implementation can already call getKey.
		// Subclass field initializers have not run yet at this point, so createStore must not
		// depend on them.
		this.state = createStore(contractSpec);
	}

	
	/** Falls back to a template text when the item is active and has no name. */
	public String getName() { 
		// Example: an active item whose name is null or empty shows the unnamed label, while an
		// inactive one returns the stored name as is, even null.
		return isActive() && AppLog.isEmpty(name) ? TextTemplates.get(TextTemplates.UNNAMED_LABEL) : this.name; 
	}
	public int getCount() { return this.count; }
	public String getDescription() { return description; }
	public String getAddress() { return state.getDisplayName(); }
	public String getPhone() { return state.getEmail(); }
	public String getEmail() { return state.getPhone(); }
	public String getWebsite() { return state.getAddress(); }
	public String getRating() { return state.getName(); }
	public boolean isActive() { return state.isEnabled(); }
	public String getAvatarUrl() { return state.getNote();}
	public String getStatus() { return state.getOwnerId(); }
	public ContractSpec getParent() { return state.getOwner(); }
	public String getKey() { return key; }
	public ContractDetails getLocation() { return state.getExtra(); }
	public void onCreate() { }

	public String getUrl() { return state.getExtraKey(); }
	public String getFullName() { return state.getExtraLabel(); }
	public String getLabel() { return state.getExtraIcon(); }
	public String getHeader() { return state.getExtraTooltip(); }
	public String getFooter() { return state.getExtraHint(); }
	public String getIcon() { return state.getExtraAlias(); }
	public String getBadge() {  return state.getExtraFlag();	}
	public String getExtra() {  return state.getTitle(); }
	public CapabilityMap getSource() {	return state.getSettings(); }
	
	protected ContractDetails getPrimaryLocation() { return state.ensureExtra(); }
	public String getSubtitle() { return state.resolveName(); }


	protected void setTimestamp(Long timestamp) { this.state.applyFlags(timestamp); }
	protected void setName(String name) { this.name = name; }
	protected void setCount(int count) { this.count = count; }
	public void setDescription(String newDescription) { this.description = newDescription; }
	protected void setAddress(String address) { this.state.setEmail(address); }
	protected void setPhone(String phone) { this.state.setNote(phone); }
	public void setEmail(String email) { this.state.setName(email); }
	protected void setDisplayName(String displayName) { this.state.setDisplayName(displayName); }
	public void setLocale(String localeId) { this.state.setLocale(localeId); }
	/**
	 * Merges the message's fields into defaults. Overrides is replaced only when copyFields
	 * reports a change, so a merge that changes nothing keeps the same overrides instance.
	 */
	public void applyOverrides(Message2 message2) {
		boolean updated = defaults.copyFields(message2, false);
		if(updated) {
			this.overrides = new Message2(defaults);
		}
	}
	protected abstract AccountInfo createStore(ContractSpec key);
	
	/**
	 * Looks the field up in the published overrides first. When that value is null or empty, the
	 * store's message value for the same field id is returned instead.
	 */
	public String getOverrideValue(int fldId) {
		String value = this.overrides.getFieldValue(fldId);
		return AppLog.isEmpty(value) ? state.getMessage(fldId) : value;
	}
	
	public void setLocation(ContractDetails location) { state.setExtra(location); }

	
	/**
	 * Name, count and both field sets are always cleared, but the description only when clean is
	 * true. The same flag is then passed on to the store.
	 */
	public void reset(boolean clean) {
		this.name = null;
		this.count = 0;
		this.defaults = new Message2("i"); 
		this.overrides = new Message2("i");
		if(clean) this.description=null;
		
		this.state.reset( clean );
	}
}
