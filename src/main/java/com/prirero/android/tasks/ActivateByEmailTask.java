/*
 * Asks the directory service to act on an email address, posting the email, device language and
 * app branding. The second parameter chooses between legacy email activation and an invitation
 * request. On success the body is closed and nothing is returned. On failure validate throws a
 * BackEndException, using the service's error code from the body when present and the HTTP status
 * otherwise.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ActivateByEmailTask extends BackEndTask<Object, Void, Void> {

    protected static final String TAG = ActivateByEmailTask.class.getSimpleName();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    protected Void doInBackground(Object... params) throws Exception {
        // Expects at least two parameters: the email address and the legacy-mode flag.
        final String email = CouchTyper.toString(params[0]);
        final Boolean legacyMode = CouchTyper.toBoolean(params[1]);
        Response postResult;
        Map<String, Object> post = new HashMap<String, Object>();
        post.put("email", email);
        post.put("language", DeviceHelper.getSystemDefaultLanguage());
        post.put("branding", mApp.getAppBranding());

        try {
            if(legacyMode) {
                postResult = PrireRoDS.activateByEmail(post);
            } else {
                postResult = PrireRoDS.requestInvitations(post);
            }
        } catch (IOException e) {
            // Both endpoints share the connectivity error 1136 for I/O failures.
            throw new BackEndException(1136,
                "instantiation.activation_connectivity_problem", e);
        }

        validate(postResult);
        // The success body is never read, so it is closed to release the connection.
        postResult.body().close();

        return null;
    }

    private void validate(Response result) throws BackEndException {

        // Only a non-null 2xx response returns; everything below throws.
        if ((result != null) && result.isSuccessful())
            return;

        PrireRoLog.e(TAG, "Error from DS. " +
            "Status code: " + result.code() +
            ", status : " + result.message());

        // If reading fails, jsonResponse stays null, parsing then fails and is logged, and the
        // HTTP status decides the error.
        String jsonResponse = null;
        try {
            jsonResponse = result.body().string();
        } catch (IOException e) {
            Log.e(TAG, "Unable to get response string", e);
        }

        ServiceErrorInfo serviceError = null;
        try {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            serviceError = mapper.readValue(
                jsonResponse,
                ServiceErrorInfo.class);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse error response", e);
        }
        if (serviceError != null &&
            serviceError.isErrorCodePresent()) {
            PrireRoLog.e(TAG, "Error from DS. " +
                "'error_code' = " + serviceError.getErrorCode() +
                ", text = " + serviceError.getErrorText());
            // Example: code 2002 becomes 1134 "email_not_found", the same result as an HTTP 404
            // without a usable body; 1702 keeps its own code.
            switch (serviceError.getErrorCode()) {

                case 1702:
                    throw new BackEndException(1702,
                        "account.email.token_failed");

                case 2002:
                    throw new BackEndException(1134,
                        "instantiation.email_not_found");

                default:
                    throw new BackEndException(serviceError.getErrorCode(),
                        "instantiation.activation_assistance");
            }
        } else {
            // fallback to HTTP status code
            switch (result.code()) {

                case 404:
                    throw new BackEndException(1134,
                        "instantiation.email_not_found");

                case 400:
                    throw new BackEndException(1135,
                        "instantiation.email_not_found");

                case 504:
                    // gateway timeout
                    throw new BackEndException(1130,
                        "instantiation.activation_assistance");

                case 500:
                    throw new BackEndException(1131,
                        "instantiation.activation_assistance");

                case 502:
                    throw new BackEndException(1133,
                        "instantiation.activation_assistance");

                // Example: a 503 without a usable error code becomes 1132.
                default:
                    // unknown error
                    throw new BackEndException(1132,
                        "instantiation.activation_assistance");
            }
        }
    }

}
