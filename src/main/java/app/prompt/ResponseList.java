/*
 * Splits one decoded message into groups, each starting at a summary or group description tag, and
 * turns every group into a response.
 */
package app.prompt;

import messages.FixToken;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

public class ResponseList extends Message2 {
    private final ArrayList<ResponseBase> responses = new ArrayList<>();

    /**
     * The Integer argument is ignored.
     */
    public ResponseList(Integer integer) {
        super("");
    }

    public ArrayList<ResponseBase> getResponses() {
        return responses;
    }

    public static ResponseList parse(MessageProxy messageProxy) {
        ResponseList result = new ResponseList();
        // Groups carrying a status code become ContractListResponse; the others are merged
        // into one MultiContractResponse until it has items
        List<List<FixToken>> list = MessageParser.parseGrouped(new int[]{MessageFields.SUMMARY.getTag(), MessageFields.GROUP_DESCRIPTION.getTag()}, messageProxy.getDecoded(), false);
        // Item-less groups build up here. For groups A (no items) then B (two items), A absorbs B
        // and is added with B's two items. A leader whose items are still empty when the loop ends
        // is not added.
        MultiContractResponse groupLeader = null;
        for (int i = 0, sz = list.size(); i < sz; i++) {
            List<FixToken> messages = list.get(i);
            if (ResponseBase.hasStatusCode(messages)) {
                ContractListResponse response = ContractListResponse.fromMessages(messages);
                result.responses.add(response);
            } else {
                MultiContractResponse response = MultiContractResponse.fromMessages(messages);
                if (groupLeader == null)
                    groupLeader = response;
                else
                    groupLeader.absorbGroup(response);
                if (!groupLeader.getItems().isEmpty()) {
                    result.responses.add(groupLeader);
                    groupLeader = null;
                }
            }
        }
        return result;
    }

    public ResponseList() {
        this(null);
    }
}
