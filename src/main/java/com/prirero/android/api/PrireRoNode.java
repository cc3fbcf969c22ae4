package com.prirero.android.api;

import com.prirero.android.dto.NodeInfo;
import com.prirero.android.models.PrireRoEvent;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the node API calls that are not database calls.
 */
public final class PrireRoNode {

    private PrireRoNode() { }

    /**
     * Activates the code of the node info on its node; body {code, app_manifest, language,
     * agreed_blockers}.
     */
    public static Response activate(NodeInfo nodeInfo, Map<String, Object> body) throws IOException {
        // URL is built from the node's URL and the event id carried in the node info.
        return new RemoteUrlLoader(PrireRoApi.getActivateOnNodeByFullCodeUrl(
                nodeInfo.getNodeUrl(), nodeInfo.getEventId())).post(body);
    }

    /**
     * Posts a tag cloud entry for the event, with the event's own key.
     */
    public static Response askQuestion(PrireRoEvent event, Map<String, Object> body) throws IOException {
        // JSON both ways, set explicitly since these headers are passed as they are.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // An event without a key posts with no X-Auth-Key header at all.
        if (event.hasAuthKey()) {
            headers.put("X-Auth-Key", event.getAuthKey());
        }
        return new RemoteUrlLoader(PrireRoApi.getQuestionsUrl(event), headers).post(body);
    }
}
