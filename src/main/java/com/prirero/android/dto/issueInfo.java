package com.prirero.android.dto;

/**
 * Issue report sent to the directory service; the public fields are the JSON keys.
 */
public class issueInfo {

    public String nodeUrl;
    public String eventId;
    public String activationCode;
    /**
     * This is the only snake_case field, so its JSON key is "issue_context" while the other keys
     * stay camelCase.
     */
    public IssueContext issue_context;
    public NodeResponse nodeResponse;
    public Object appInfoAndDeviceStatus;

    public enum IssueContext {
        GET_NEW_NODE_URL_ON_CONNECTIVITY_CHANGE,
        GET_AUTHENTICATION_DATA_FROM_NODE
    }

    public static class NodeResponse {
        public int statusCode;
        public String body;

        public NodeResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
}
