/*
 * Extends AccountInfo with bond fields read from incoming Message2 objects, keeping one instance
 * per ContractSpec in a static map. applyMessages first lets the parent apply its own fields. It
 * then copies each bond value present in the message and adds that field's id to the parent's list
 * of changed fields. A JSON payload is parsed into bondData, which getNestedString and the url,
 * timestamp and type getters read.
 */
package app.control;

import fields.FieldIds;
import app.core.AppLog;
import app.prompt.ContractSpec;
import messages.Message2;
import messages.fields.MessageFields;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BondMessage extends AccountInfo {
	
	/**
	 * Entries are only added, by getInstance; nothing in this class removes one, so an instance
	 * stays for as long as the class is loaded.
	 */
	private static final Map<ContractSpec,BondMessage> instances = new HashMap<ContractSpec,BondMessage>();

	private JSONObject bondData;
	private String bondId;
	private String bondName;
	private String bondLabel;
	private String bondAmount;
	private String bondOwner;
	private String bondStatus;
	private String bondNote;
	/**
	 * Integer.MAX_VALUE marks a level that no message has set yet; applyMessages uses the same
	 * value to mean the field is absent.
	 */
	private int bondLevel = Integer.MAX_VALUE;
	private int bondCount;
	
	public JSONObject getBondData() {
		return bondData;
	}

	/**
	 * Reads the top-level string keyed url from the payload; the result is null when there is no
	 * payload or no such key.
	 */
	public String getUrl() {
		return getNestedString("url");
	}

	public String getTimestamp() {
		return getNestedString("timestamp");
	}

	public String getType() {
		return getNestedString("type");
	}

	public String getBondId() {
		return bondId;
	}

	public String getBondName() {
		return bondName;
	}

	public String getBondLabel() {
		return bondLabel;
	}

	public String getBondAmount() {
		return bondAmount;
	}

	public String getBondOwner() {
		return bondOwner;
	}

	public String getBondStatus() {
		return bondStatus;
	}
	
	public String getBondNote() {
		return bondNote;
	}

	public int getBondLevel() {
		return bondLevel;
	}


	public int getBondCount() {
		return this.bondCount;
	}

	
	private BondMessage(ContractSpec spec) {
		super(spec);
	}
	
	
	public static synchronized BondMessage getInstance(ContractSpec key) {
		// The lookup and the put run under the class lock, so two threads never create separate
		// instances for one key.
		BondMessage st = instances.get(key);
		if(st==null) {
			st = new BondMessage(key);
			instances.put(key, st);
		}
		return st;
	}


	@Override
	public List<Integer> applyMessages(Message2 message) {
		// The list returned by the parent is extended in place, so it must be modifiable.
		List<Integer> fields = super.applyMessages(message);
		
		// Each bond field is taken only when the message holds a value for it, so fields missing
		// from a message keep their previous values.
		String val = MessageFields.BOND_DATA.get(message);
		if(val!=null) {
			// On malformed JSON the error is logged and bondData keeps its previous value, while
			// the field id is still added below.
			try {
				this.bondData = new JSONObject(val);
			} catch (JSONException e) {
				AppLog.logAlert("Invalid Bond Data JSON: "+ e.getMessage() );
			}
			fields.add(FieldIds.BOND_DATA);
		}
		
		val = MessageFields.BOND_ID.get(message);
		if(val!=null) {
			this.bondId = val;
			fields.add(FieldIds.BOND_ID);
		}
		
		val = MessageFields.BOND_NAME.get(message);
		if(val!=null) {
			this.bondName = val;
			fields.add(FieldIds.BOND_NAME);
		}
		
		val = MessageFields.BOND_LABEL.get(message);
		if(val!=null) {
			this.bondLabel= val;
			fields.add(FieldIds.BOND_LABEL);
		}
		
		val = MessageFields.BOND_AMOUNT.get(message);
		if(val!=null) {
			this.bondAmount= val;
			fields.add(FieldIds.BOND_AMOUNT);
		}
		
		val = MessageFields.BOND_OWNER.get(message);
		if(val!=null) {
			this.bondOwner= val;
			fields.add(FieldIds.BOND_OWNER);
		}
		
		val = MessageFields.BOND_STATUS.get(message);
		if(val!=null) {
			this.bondStatus= val;
			fields.add(FieldIds.BOND_STATUS);
		}
		
		val = MessageFields.BOND_NOTE.get(message);
		if(val!=null) {
			this.bondNote= val;
			fields.add(FieldIds.BOND_NOTE);
		}
		
		// The level reader signals an absent field with Integer.MAX_VALUE, whereas the count below
		// uses a nullable Integer.
		int nval = MessageFields.BOND_LEVEL.get(message);
		if(nval!=Integer.MAX_VALUE) {
			this.bondLevel = nval;
			fields.add(FieldIds.BOND_LEVEL);
		}
		
		Integer ival = MessageFields.BOND_COUNT.getInteger(message);
		if(ival!=null) {
			this.bondCount = ival;
			fields.add(FieldIds.BOND_COUNT);
		}
		return fields;
	}


	@Override
	public void reset(boolean doReset) {
		// The parent reset runs first. Only the payload, amount and status are cleared here, so
		// id, name, label, owner, note, level and count survive even a full reset.
		super.reset(doReset);
		
		if(doReset) {
			this.bondData = null;
			this.bondAmount = null;
			this.bondStatus= null;
		}
	}
	


	/**
	 * Convenience method to retrieve nested JSON items
	 * @param path
	 * @return null if the field is invalid or not found
	 */
	public String getNestedString(String... path) {
		// Every path element except the last names a nested object to step into, and the last
		// names the string to return, so the path needs at least one element. Example: with
		// bondData {"a":{"b":"x"}}, getNestedString("a","b") returns x.
		if( bondData==null ) return null;
		
		String field = path[path.length-1];
		JSONObject sub = this.bondData;
		try {
			if(path.length>1) {
				for (int i = 0; i < path.length-1; i++) {
					sub = sub.getJSONObject(path[i]);
				}
			}
			
			return sub.getString(field);
		}
		catch (JSONException e ) { }
		return null;
	}
}
