/*
 * An Account is a Message2 whose fields also feed an ItemAttributes details object. Every field
 * added through addField or addField2 is stored by the superclass. When that field is the
 * SETTING_TAG field, its value is also split into key/value pairs by SnapshotParser.parseFields
 * and applied to details. An account may hold a lazily created list of child accounts, and copy()
 * duplicates children recursively along with details and fields. Typed getters read tag values
 * through MessageFields definitions, and getAccountType maps the integer account code to an
 * AccountType.
 */
package app.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messages.Message2;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import messages.fields.StringRangeTag;

public class Account extends Message2 {
	/**
	 * Stays null until the first addChild; the copy constructor keeps null as null instead of
	 * turning it into an empty list.
	 */
	private List<Account> children;
	private final ItemAttributes details;

	@Override
	public Message2 addField(FixTag field) {
		// Routed through addField2 so that a settings field updates details as well as the field
		// list.
		return addField2(field);
	}

	public List<Account> getChildren() {
		return children;
	}

	public ItemAttributes getDetails() {
		return details;
	}

	public Account() {
		super("");
		details = new ItemAttributes();
	}

	private Account(Account message) {
		super(message.getMsgType());
		details = new ItemAttributes(message.details);
		setTimestamp(message.getSequenceNumber());

		List<Account> selfChildren = message.children;
		if (selfChildren == null) {
			children = null;
		} else {
			int size = selfChildren.size();
			children = new ArrayList<>(size);
			// Each child is copied through copy(), so the whole subtree is duplicated, not shared.
			for (Account child : selfChildren) {
				Account childCopy = child.copy();
				children.add(childCopy);
			}
		}
		// Fields go back through addField2, so a SETTING_TAG field is parsed again and applied
		// over the copied details; since applyFromMap only sets keys it finds, the result matches
		// the source.
		for (FixTag field : message.getFieldList()) {
			addField2(field);
		}
	}

	public Account copy() {
		return new Account(this);
	}

	public String getTextTag() {
		return MessageFields.TEXT_TAG.getStringValue(this);
	}

	public Integer getIntTagB() {
		return MessageFields.INT_TAG_B.getIntValue(this);
	}

	public Integer getIntTagH() {
		return MessageFields.INT_TAG_H.getIntValue(this);
	}

	public Integer getAccountCode() {
		return MessageFields.INT_TAG_M.getIntValue(this);
	}

	public Integer getIntTagN() {
		return MessageFields.INT_TAG_N.getIntValue(this);
	}

	public String getDetailsCode() {
		return details.getBackupClickUrl();
	}

	public String getDetailsText() {
		return details.getClickUrl();
	}

	public String getLabel2() {
		return MessageFields.LABEL2_TAG.getStringValue(this);
	}

	public String getNote() {
		return MessageFields.NOTE_TAG.getStringValue(this);
	}

	public String getAlias() {
		return MessageFields.ALIAS_TAG.getStringValue(this);
	}

	public String getSetting() {
		return MessageFields.SETTING_TAG.getStringValue(this);
	}

	/**
	 * True only when the tag is present and equals 1; a missing tag or any other value gives
	 * false.
	 */
	public boolean isFlagH() {
		return isSet(getIntTagH());
	}

	public boolean isFlagN() {
		return isSet(getIntTagN());
	}

	public void addChild(Account child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	private static boolean isSet(Integer value) {
		// The null check comes first so that a missing tag is not unboxed.
		return value != null && value == 1;
	}

	public Account addField2(FixTag field) {
		super.addField(field);
		applyDetails(field);
		return this;
	}

	/**
	 * Each of from's fields is passed to replaceField; children are not touched here.
	 */
	public void copyFrom(Account from) {
		for (FixTag field : from.getFieldList()) {
			replaceField(field);
		}
	}

	private void applyDetails(FixTag field) {
		if (field.getDefinition() == MessageFields.SETTING_TAG) {
			// The cast relies on SETTING_TAG fields being parsed as StringRangeTag.
			Map<String, String> map = SnapshotParser.parseFields(((StringRangeTag) field).getValue());
			details.applyFromMap(map);
		}
	}

	public enum AccountType {
		ACCOUNT(1),
		ALL_POSITIONS_BY_CONTRACT(2),
		;

		private final int code;

		AccountType(int fieldChoiceCode) {
			this.code = fieldChoiceCode;
		}

		/**
		 * Linear scan over the constants; an unknown code such as 3 returns null, so both
		 * isAccount and isAllPositionsByContract then give false.
		 */
		public static AccountType fromCode(int code) {
			for (AccountType type : AccountType.values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	public AccountType getAccountType() {
		Integer code = getAccountCode();
		if (code != null) {
			return AccountType.fromCode(code);
		}
		return null;
	}

	public boolean isAccount() {
		return getAccountType() == AccountType.ACCOUNT;
	}

	public boolean isAllPositionsByContract() {
		return getAccountType() == AccountType.ALL_POSITIONS_BY_CONTRACT;
	}
}
