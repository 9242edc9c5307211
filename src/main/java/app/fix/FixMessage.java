/*
 * Turns one decoded message from a MessageProxy into lists of OrderNode items and Account
 * sections. The constructor has MessageParser split the text into token groups by the given field
 * ids. A group carrying ITEM_TAG becomes an OrderNode; otherwise a group carrying TEXT_TAG becomes
 * an Account; a group with neither is skipped. Inside an item group, repeating-group tokens are
 * gathered into runs, each starting at GROUP_START_TAG, and every run becomes a child OrderNode
 * keyed by its contract id. The flagged state comes from FLAG_TAG in the proxy's field map.
 */
package app.fix;

import app.control.Control;
import app.control.MarketDataCache;
import app.control.PingConfig;
import app.core.AppLog;
import app.core.ObjectList;
import messages.FixToken;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import messages.fields.MessageFields.FieldValueParser;

import java.util.ArrayList;
import java.util.List;

public class FixMessage {
	public static final int sectionTagId = MessageFields.TEXT_TAG.getTag();
	public static final int itemTagId = MessageFields.ITEM_TAG.getTag();

	private final List<OrderNode> items = new ArrayList<>();
	/**
	 * Null until the first section group is found, so callers of getSections must handle null.
	 */
	private List<Account> sections;
	private final boolean flagged;
	private final MessageProxy source;

	public MessageProxy getSource() {
		return source;
	}

	public List<OrderNode> getItems() {
		return items;
	}

	public List<Account> getSections() {
		return sections;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public FixMessage(MessageProxy source, int[] fieldIds) {
		String fixMessage = source.getDecoded();
		ObjectList groups = MessageParser.parseGrouped(fieldIds, fixMessage, false);
		this.flagged = MessageFields.FLAG_TAG.decode(source.getFieldMap()) != null;
		PingConfig pingConfig = Control.getInstance().getPingConfig();
		for (int i = 0, groupsCount = groups.size(); i < groupsCount; i++) {
			ObjectList group = (ObjectList) groups.get(i);
			// The item test comes first, so a group carrying both tags becomes an item, not a
			// section.
			if (hasTag(group, itemTagId)) {
				OrderNode item = new OrderNode();
				fillItem(group, item);
				items.add(item);
				// With no ping config, item minimum sizes are simply not recorded.
				if (pingConfig != null) {
					pingConfig.record(item.getMinSize());
				}
			} else if (findValue(group, sectionTagId) != null) {
				Account message = new Account();
				fillMessage(group, message);
				addSection(message);
			}
		}
		this.source = source;
	}

	private void addSection(Account account) {
		if (sections == null) {
			sections = new ArrayList<>();
		}
		sections.add(account);
	}

	private static void fillItem(ObjectList group, OrderNode item) {
		List<FixToken> groupTokens = null;
		for (FixToken token : (Iterable<FixToken>) group) {
			int tag = token.getTag();
			FieldValueParser definition = MessageFields.fieldFor(tag);
			if (definition != null) {
				// type 16 marks repeating-group fields
				if (16 == definition.getType()) {
					// Each start tag closes the previous run and opens a new one, and group-type
					// tokens before the first start tag are dropped; tokens S,a,S,b give two
					// children, [S,a] and [S,b].
					if (definition == MessageFields.GROUP_START_TAG) {
						if (groupTokens != null) {
							addGroupedItem(groupTokens, item);
						}
						groupTokens = new ArrayList<>();
						groupTokens.add(token);
					} else {
						if (groupTokens != null) {
							groupTokens.add(token);
						}
					}
				} else {
					// The SPECIAL_TAG value is handed to MarketDataCache and is not stored on the
					// item.
					if (MessageFields.SPECIAL_TAG.equals(definition)) {
						MarketDataCache.applyCachedRules(token.getValue());
					} else {
						FixTag field = definition.parse(token.getValue());
						item.addField(field);
					}
				}
			} else {
				AppLog.logAlert("FixTag for fixId=" + tag + " not found");
			}
		}
		// Flushes the last run, which no later start tag closed.
		if (groupTokens != null) {
			addGroupedItem(groupTokens, item);
		}
	}

	/**
	 * Unlike fillItem, there is no group or special-tag handling: every known tag is parsed and
	 * added in token order.
	 */
	private static void fillMessage(ObjectList group, Message2 message) {
		for (Object o : group) {
			FixToken token = (FixToken) o;
			int tag = token.getTag();
			FieldValueParser definition = MessageFields.fieldFor(tag);
			if (definition != null) {
				FixTag field = definition.parse(token.getValue());
				message.addField(field);
			} else {
				AppLog.logAlert("FixTag for fixId=" + tag + " not found");
			}
		}
	}

	private static void addGroupedItem(List<FixToken> groupTokens, OrderNode item) {
		OrderNode borrower = new OrderNode(item);
		for (FixToken token : groupTokens) {
			FieldValueParser definition = MessageFields.fieldByTag(token.getTag());
			// A parser from PARSER_OVERRIDES, when present for the tag's definition, replaces the
			// normal one for fields inside a group.
			FieldValueParser newDefinition = MessageFields.PARSER_OVERRIDES.get(definition);
			String fixValue = token.getValue();
			if (newDefinition != null) {
				borrower.addField(newDefinition.parse(fixValue));
			} else {
				borrower.addField(definition.parse(fixValue));
			}
		}
		borrower.resolveContract();
		int conId = borrower.getConid();
		// Children are keyed by the conid that resolveContract sets, so a later run with the same
		// conid replaces an earlier one.
		item.getChildren().put(conId, borrower);
	}

	/**
	 * Returns the first matching token's value, so with repeated tags later ones are ignored;
	 * hasTag treats a token whose value is null as absent.
	 */
	private static String findValue(ObjectList group, int tag) {
		for (FixToken token : (Iterable<FixToken>) group) {
			if (token.getTag() == tag) {
				return token.getValue();
			}
		}
		return null;
	}

	private static boolean hasTag(ObjectList group, int tag) {
		return findValue(group, tag) != null;
	}

}
