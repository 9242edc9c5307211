package study;

/**
 * Gets the chart replies: the study data of each, or the failure of a request.
 */
public interface MessageListener {

    void onMessage(StudyData data);

    void onFailure(String rawMessage, String requestId, String serverNodeId, Integer id);
}
