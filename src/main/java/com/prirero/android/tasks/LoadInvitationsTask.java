package com.prirero.android.tasks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the invitations of an e-mail account from the directory service, authenticated by the
 * account's token. Offline and a rejected token are reported through noInternet and
 * accountExpired (on the worker thread); the result is then null.
 */
public abstract class LoadInvitationsTask extends BackEndTask<Void, Void, List<Invitation>> {

    private final String mAccountId;
    private final String mToken;

    public LoadInvitationsTask(String accountId, String token) {
        mAccountId = accountId;
        mToken = token;
    }

    public abstract void accountExpired();

    public abstract void noInternet();

    @Override
    protected List<Invitation> doInBackground(Void... params) throws Exception {
        // When offline, no request is made; the task returns null after calling noInternet.
        if (!NetworkHelper.isOnline()) {
            noInternet();
            return null;
        }

        Map<String, Object> post = new HashMap<>();
        // The account id is sent under "email".
        post.put("email", mAccountId);
        post.put("token", mToken);

        Response response;
        try {
            response = PrireRoDS.loadInvitations(post);
        } catch (IOException e) {
            // Same code and key as the unsuccessful-response case below, so both failures look the
            // same in the UI.
            throw new BackEndException(1701, "account.email.invitations_failed", e);
        }

        if (response.code() == 401) {
            // The token was rejected: the account is marked expired so it is not queried again
            MeDocument me = MeDocument.getMeDocument();
            me.getAccounts().get(mAccountId).expired = true;
            me.saveMeDocument();
            accountExpired();
            return null;
        }
        // Any other non-2xx status is a back-end error; a 401 has already returned above.
        if (!response.isSuccessful()) {
            throw new BackEndException(1701, "account.email.invitations_failed");
        }

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        // Only the "invitations" member of the response body is turned into the list.
        return mapper.convertValue(mapper.readTree(response.body().byteStream()).path("invitations"),
                new TypeReference<List<Invitation>>() {});
    }
}
