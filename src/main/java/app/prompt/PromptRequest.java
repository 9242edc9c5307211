/*
 * A prompt request message of type R, either parsed from an incoming proxy or built field by
 * field. The proxy constructor copies plain fields and splits delimited texts into tags, choices
 * and notes. The other constructors add request id, options and optional session, timestamp and
 * mode fields. Option lookups pair each entry of the options text with the option-values entry at
 * the same position.
 */
package app.prompt;

import account.Account;
import app.control.StringRegistry;
import app.core.AppLog;
import app.core.StringUtils;
import app.order.OrderInfo;
import messages.BaseMessage;
import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromptRequest extends Message2 {
	private String sessionId;
	private String requestId;
	private Long timestamp2;
	private String text;
	private String optionsText;
	private String messageId;
	private Boolean advancedPrompt;

	/**
	 * The getters return these lists themselves, so callers see and can change the same lists.
	 */
	private final List<String> notes = new ArrayList<>();
	private final List<String> tags= new ArrayList<>();
	private final List<String> choices = new ArrayList<>();
	private String[] optionArray;
	private String category;
	

	public PromptRequest(MessageProxy messageProxy) {
		super("R");
		
		final GroupedFieldMap fieldMap = messageProxy.getFieldMap();
		this.sessionId = MessageFields.SESSION_ID.getText(fieldMap);
		this.requestId = MessageFields.REQUEST_ID.getText(fieldMap);
		this.timestamp2 = MessageFields.TIMESTAMP.getLong(fieldMap);
		this.text = MessageFields.TEXT.get(fieldMap);
		this.optionsText = MessageFields.OPTIONS.getText(fieldMap);
		this.messageId = MessageFields.MESSAGE_ID.get(fieldMap);
		this.advancedPrompt = MessageFields.ADVANCED_PROMPT.get(fieldMap);
		
		String optionText = MessageFields.OPTION_VALUES.get(fieldMap);
		if(AppLog.isNotEmpty(optionText)) {
			// The -1 limit keeps trailing empty entries, so positions stay aligned with the
			// options even when the last values are empty: "1;;" gives three entries.
			this.optionArray = optionText.split(";", -1);
		}
		this.category = MessageFields.CATEGORY.get(fieldMap);
		
		
		// Tags come from the message-id text split on the order delimiter, and every tag is
		// registered by name in StringRegistry.
		String ct = MessageFields.MESSAGE_ID.getText(messageProxy.getFieldMap());
		if(AppLog.isNotEmpty(ct)) {
			this.tags.addAll(StringUtils.splitToList(ct, OrderInfo.delimiter));
		}
		for (String tag : this.tags) {
			StringRegistry.addName(tag);
		}

		// Choices are the text split on the item separator; an empty text leaves the list empty.
		if(AppLog.isNotEmpty(this.text)) {
			this.choices.addAll(StringUtils.splitToList(this.text, BaseMessage.ITEM_SEPARATOR));
		}
		
		ct = MessageFields.NOTES.getText(messageProxy.getFieldMap());
		if(AppLog.isNotEmpty(ct)) {
			this.notes.addAll(StringUtils.splitToList(ct, BaseMessage.ITEM_SEPARATOR));
		}
	}

	
	
	public String getSessionId() {
		return sessionId;
	}

	public String getRequestId() {
		return requestId;
	}

	public Long getTimestamp() {
		return timestamp2;
	}

	public String getText() {
		return text;
	}

	public String getMessageId() {
		return messageId;
	}

	public boolean isAdvancedPrompt() {
		// A missing flag counts as false.
		return advancedPrompt != null && advancedPrompt;
	}

	public List<String> getNotes() {
		return notes;
	}

	public List<String> getChoices() {
		return choices;
	}

	
	public List<String> getTags() {
		return tags;
	}

	public String[] getOptionArray() {
		return optionArray;
	}
	

	public String getCategory() {
		return category;
	}


	public PromptRequest(String reqId, String options, int advancedPrompt ) {
		this(reqId, null, null, options, advancedPrompt);
	}


	/**
	 * The getters read only what the parsing constructor fills in. These constructors just add
	 * fields to the outgoing message, so getRequestId, for example, stays null.
	 */
	public PromptRequest(String reqId, String sessionId, Long timestamp, String options, int advancedPrompt ) {
		this(reqId, options);
		
		// The session id is added only when non-empty and the timestamp only when non-null, but
		// the advanced mode field is always added.
		if(AppLog.isNotEmpty(sessionId)) {
			addField(MessageFields.SESSION_ID.createField(sessionId));
		}

		if(timestamp!=null) {
			addField(MessageFields.TIMESTAMP.create(timestamp));
		}
		addField(MessageFields.ADVANCED_PROMPT_MODE.create(advancedPrompt));
	}
	
	
	public PromptRequest(String requestId, String options) {
		super("R");
		
		addField( MessageFields.REQUEST_ID.create(requestId) );
		addField( MessageFields.OPTIONS.create(options) );
	}


	public List<String> getOptionList(){
		final List<String> list = new ArrayList<String>();
	    Collections.addAll(list, splitOptions() );
	    return list;
	}


	/** Returns the option value at the position of the given option, or null when there is none. */
	public String findOptionValue(String value) {
		// Example: options "A;B" with option values "1;2" give 2 for B. An unmatched value, a null
		// or empty value, or missing option values all give null.
		if(AppLog.isEmpty(value)) return null;
		
		int index = -1;
		for(int i=0; i< splitOptions().length; i++) {
			if(value.equals(splitOptions()[i])) {
				index = i;
				break;
			}
		}
		return index!=-1 && this.optionArray != null ? optionArray[index] : null;
	}


	public boolean isOptionAvailable(String unsafeIndex) {
		// Needs both a visible account code for the category and a non-empty value for the option.
		return Account.isVisibleAccountCode(this.category) && AppLog.isNotEmpty(findOptionValue(unsafeIndex));
	}


	public String[] splitOptions() {
		// Unlike the option values, this split drops trailing empty entries, so "A;B;" gives two
		// options. optionsText is filled only by the parsing constructor.
		return optionsText.split(";");
	}

	public boolean hasOptions() {
		return StringUtils.hasPipeField(optionsText);
	}


	@Override
	public String toString() {
		return "PromptRequest [requestID=" + requestId + ", text=" + text + ", options=" + optionsText
				+ ", messageId=" + messageId + ", advancedPrompt=" + advancedPrompt + "]";
	}
}
