/*
 * Builds a response from one group of raw tokens by looking up a parser for each token's tag. The
 * sec type list token is decoded into SecType values kept in tags and is not stored as a field.
 * Every other token becomes a message field, and describe later reads the status code from those
 * fields.
 */
package app.prompt;

import messages.FixToken;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import messages.fields.StringRangeTag;

import java.util.List;

public class ContractListResponse extends ResponseBase {
    private List<SecType> tags;

    public List<SecType> getTags() {
        return tags;
    }

    public String describe() {
        return MessageFields.STATUS_CODE.get(this);
    }

    public static ContractListResponse fromMessages(List<FixToken> messages) {
        ContractListResponse result = new ContractListResponse();
        for (int i = 0, sz = messages.size(); i < sz; i++) {
            FixToken token = messages.get(i);
            MessageFields.FieldValueParser parser = MessageFields.parserFor(token.getTag());
            FixTag tag = parser.parse(token.getValue());
            // The parser is compared by identity to pick out the sec type list, whose parsed tag
            // must be a StringRangeTag.
            if (parser == MessageFields.SEC_TYPE_LIST)
                result.tags = SecType.parseList(((StringRangeTag) tag).getValue());
            else
                result.addField(tag);
        }
        return result;
    }
}
