/*
 * Posts a third-party login form to the endpoint given at construction, then parses the reply as
 * an account name plus a list of invitations. The body is parsed before the status is checked, so
 * an error body that is not valid JSON ends in onError, which calls failed(0). If the status is
 * not 2xx or no object was parsed, failed gets the HTTP code. Otherwise a nested SimpleTask stores
 * the account, endpoint and post data in the Me document, and success runs afterwards.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Task loads invitations from centralized 3rd party authen + stores the auth credentials in the user's Me Document.
 */
public abstract class LoadInvitationsFromThirdPartyLoginTask extends ActivationFormTask {

    private static final String TAG =  LoadInvitationsFromThirdPartyLoginTask.class.getSimpleName();

    /**
     * Jackson maps the JSON keys account_name and invitations onto these fields.
     */
    public static class ThirdPartyLoginResponse implements Serializable {
        @JsonProperty("account_name")
        public String accountName;

        @JsonProperty("invitations")
        public List<Invitation> invitations;
    }

    protected abstract void success(ThirdPartyLoginResponse thirdPartyLoginResponse);
    protected abstract void failed(int code);

    /**
     * Set in the background step, then read in onSuccess and in the nested task.
     */
    private ThirdPartyLoginResponse thirdPartyLoginResponse = null;

    public LoadInvitationsFromThirdPartyLoginTask(String endpoint, Map<String, String> post) {
        super(endpoint, post);
    }

    @Override
    protected Response doInBackground(Object... params) throws Exception {

        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(endpoint, headers);
        Response response = remoteUrlLoader.post(post);

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        thirdPartyLoginResponse = mapper.readValue(response.body().byteStream(), ThirdPartyLoginResponse.class);

        return response;
    }

    @Override
    protected void onSuccess(Response response) {
        // readValue returns null when the body is the JSON literal null, so this check catches
        // that case as well as non-2xx statuses.
        if (!response.isSuccessful() || thirdPartyLoginResponse == null) {
            failed(response.code());
        } else {
            new SimpleTask() {

                @Override
                protected void doInBackground() throws Exception {
                    try {
                        // Storing runs in its own background task because onSuccess does not do
                        // the I/O itself.
                        MeDocument.getMeDocument().storeThirdPartyLoginAccount(thirdPartyLoginResponse.accountName, endpoint, post);
                    } catch (LocalDbTask.LocalDbException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onSuccess() {
                    success(thirdPartyLoginResponse);
                }
            }.execute();
        }
    }

    @Override
    protected void onError(Throwable throwable) {
        // 0 marks a failure without an HTTP status, such as a network error or a parse error.
        failed(0);
    }

}
