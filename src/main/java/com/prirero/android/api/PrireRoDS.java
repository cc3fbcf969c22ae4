package com.prirero.android.api;

import com.prirero.android.dto.issueInfo;
import com.prirero.android.models.PrireRoEvent;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Directory-service client. Every call goes to DirectoryService.getDsUrl() and returns the raw
 * response, whatever its status.
 */
public final class PrireRoDS {

    private PrireRoDS() { }

    /**
     * Asks for an activation e-mail; body {email, language, branding}.
     */
    public static Response activateByEmail(Map<String, Object> body) throws IOException {
        return post("/activation/email", body);
    }

    /**
     * Asks for an e-mail with an invitations link; body {email, language, branding}.
     */
    public static Response requestInvitations(Map<String, Object> body) throws IOException {
        return post("/invitations/request", body);
    }

    /**
     * Invitations of an e-mail account; body {email, token}. 401 when the token is rejected.
     */
    public static Response loadInvitations(Map<String, Object> body) throws IOException {
        return post("/invitations", body);
    }

    /**
     * Node nearest to the device for the event, as NodeInfo JSON.
     */
    public static Response getNearestNode(PrireRoEvent event, LinkedHashMap<String, String> query) throws IOException {
        // LinkedHashMap keeps the query parameters in insertion order.
        return new RemoteUrlLoader(DirectoryService.getDsUrl() + "/eid/" + event.getEventId() + "/nodes").get(query);
    }

    /**
     * Reports an activation code or node the app could not use.
     */
    public static void notifyInvalidCode(issueInfo issue) throws IOException {
        // The response is discarded, so its body is closed at once; a non-2xx status does not
        // throw here.
        post("/issues", issue).body().close();
    }

    /**
     * path must begin with "/", since the base URL has no trailing slash. The caller owns the
     * returned response and must close its body.
     */
    private static Response post(String path, Object body) throws IOException {
        return new RemoteUrlLoader(DirectoryService.getDsUrl() + path).post(body);
    }
}
