/*
 * Ensures that the active event's kickback documents are in the device database, fetching missing
 * ones from the event's node database. onPreExecute adds the event id to the fixed mix-ins theme
 * and replsettings. doInBackground then merges the mix-ins into the event's kickback set. For each
 * id it reads the document locally, or fetches it with attachments and revisions and writes it
 * back through a _bulk_docs POST, with up to three attempts per id. When the id is the event id,
 * the loaded document also replaces the event's EventDocument and the me document is saved.
 */
package com.prirero.android.tasks;

import android.support.annotation.CallSuper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Loads the docs defined as kickbacks in the event doc.
 */
public class LoadKickbackTask extends BackEndTask<String, Integer, Void> {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = LoadKickbackTask.class.getSimpleName();
    /**
     * Attempts per kickback id: the loop in doInBackground runs attempts 1, 2 and 3, and only a
     * failure on attempt 3 can end the task.
     */
    private static final int maxKickBackAttempt = 3;
    /**
     * Ids loaded even when the event does not list them. After doInBackground removes the event's
     * own kickbacks from it, it holds only the extra ids, and a failure on one of these is never
     * fatal.
     */
    protected List<String> kickBacksMixIns = new ArrayList<>();

    public LoadKickbackTask() {
        kickBacksMixIns.addAll(Arrays.asList("theme", "replsettings"));
    }

    /**
     * Runs before doInBackground and relies on the active event being set; subclasses must call it
     * so the event id joins the mix-ins.
     */
    @Override
    @CallSuper
    protected void onPreExecute() {
        // The event doc itself is loaded as a kickback too
        kickBacksMixIns.add(mApp.getActiveEvent().getEventId());
    }

    @Override
    public Void doInBackground(String... params) throws Exception {
        final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        mApp.getDeviceServer();
        final PrireRoEvent event = mApp.getActiveEvent();

        // Without an activation flow, any kickbacks listed by the event are discarded, so only the
        // mix-ins get loaded.
        if (event.getManifest().getActivationFlow() == null || event.getKickbacks() == null) {
            event.setKickbacks(new HashSet<String>());
        }

        // Removing first keeps ids the event already lists out of the mix-in list. Those ids keep
        // the strict failure rule, while only truly added ids are tolerated on failure.
        kickBacksMixIns.removeAll(event.getKickbacks());
        event.getKickbacks().addAll(kickBacksMixIns);

        for (final String kickback : event.getKickbacks()) {
            boolean kickbackLoaded = false;
            // Example: attempts 1 and 2 that fail fall through to continue; attempt 3 that fails
            // rethrows, unless the id is an added mix-in, in which case the loop just ends and the
            // next id is tried.
            for (int kickBackAttempt = 1; !kickbackLoaded && kickBackAttempt < maxKickBackAttempt + 1; kickBackAttempt++) {
                try {
                    JsonNode kickBackDocNode;
                    try {
                        // An IOException from the local read is taken to mean the document is
                        // absent, which switches to the remote fetch below.
                        kickBackDocNode = mApp.getActiveEvent().getDeviceDatabase().get(JsonNode.class, kickback);
                        kickbackLoaded = true;
                    } catch (IOException ioe) {
                        PrireRoLog.i(TAG, "Kickback is not in the local db, starting loading: " + kickback);
                        // Attachments and revisions are requested so that the stored copy keeps
                        // the remote revision history, which the new_edits=false bulk write relies
                        // on.
                        String kickBackUrl = PrireRoApi.getNodeDatabaseUrl(event) + "/" + kickback + "?attachments=true&revs=true";

                        Response response;
                        try {
                            RemoteUrlLoader urlLoader = new RemoteUrlLoader(kickBackUrl);
                            response = urlLoader.get();
                        } catch (IOException ioex) {
                            throw new BackEndException(1194, "instantiation.activation_connectivity_problem", ioex);
                        }

                        // Throws for any status outside 200..399 before the body is parsed.
                        validate(response, kickback);

                        InputStream is = response.body().byteStream();
                        try {
                            kickBackDocNode = mapper.readTree(is);
                        } catch (IOException ex) {
                            throw new BackEndException(1180, "instantiation.activation_assistance", ex);
                        }

                        // Builds {"new_edits": false, "docs": [doc]}. In CouchDB bulk-doc
                        // semantics, new_edits false stores the document under its given revision
                        // instead of creating a new one.
                        final ObjectNode container = JsonNodeFactory.instance.objectNode();
                        container.put("new_edits", false);
                        final ArrayNode docArray = JsonNodeFactory.instance.arrayNode();
                        docArray.add(kickBackDocNode);
                        container.put("docs", docArray);

                        String bulkUrl = PrireRoApi.getEventLocalDatabaseUrl(event) + "/_bulk_docs";
                        final ByteArrayInputStream bais;
                        try {
                            byte[] kickBackBytes = mapper.writeValueAsBytes(container);
                            bais = new ByteArrayInputStream(kickBackBytes);
                        } catch (JsonProcessingException e) {
                            throw new BackEndException(1183, "instantiation.activation_assistance", e);
                        }

                        int responseCode = mApp.getActiveEvent().getDeviceDatabase().getRequestLocal(UrlBuilder.fromUrl(new URL(bulkUrl)), "POST", bais, null).getResponseCode();
                        // Same accepted range as validate: 200 to 399 count as success.
                        if (responseCode < 200 || responseCode >= 400) {
                            throw new BackEndException(1182, "instantiation.activation_assistance");
                        }
                        kickbackLoaded = true;
                    }

                    // Runs for both the local and the fetched path, so the event document is
                    // refreshed from whichever copy was found.
                    if (event.getEventId().equals(kickback)) {
                        try {
                            final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
                            final EventDocument eventDocument = objectMapper.convertValue(kickBackDocNode, EventDocument.class);
                            event.setEventDoc(eventDocument);
                            MeDocument.getMeDocument().saveMeDocument();
                        } catch (IOException ex) {
                            PrireRoLog.w(TAG, "Unable to store the event doc: ", ex);
                        }
                    }
                } catch (BackEndException backException) {
                    if (kickBackAttempt < maxKickBackAttempt || kickBacksMixIns.contains(kickback)) {
                        continue;
                    }

                    // Rewraps with the same UI error code and message key, so the user sees the
                    // original failure.
                    throw new BackEndException(backException.getUiErrorCode(), backException.getErrorMessageKey(), backException);
                } catch (IOException e) {
                    if (kickBackAttempt < maxKickBackAttempt || kickBacksMixIns.contains(kickback)) {
                        continue;
                    }

                    // Non-backend IO failures, such as a malformed bulk URL or the local POST, end
                    // with the generic startup failure code.
                    throw new BackEndException(1184, "general.startup_failed", e);
                }
            }
        }
        return null;
    }

    /**
     * Maps a failed HTTP status to a specific UI error code: 502 gives 1191, 500 gives 1192, 504
     * gives 1193, and any other status outside 200..399 gives 1190.
     */
    private void validate(Response response, String kickback) throws IOException {
        int statusCode = response.code();
        if (statusCode >= 400 || statusCode < 200) {
            PrireRoLog.e(TAG, "Loading of kickback failed: " + kickback + ", Status code: " + statusCode + "; " + response.message());
            // The body is closed before throwing because the caller never reads it on this path.
            response.body().close();
            switch (statusCode) {
                case 502:
                    throw new BackEndException(1191, "instantiation.activation_assistance");
                case 500:
                    throw new BackEndException(1192, "instantiation.activation_assistance");
                case 504:
                    throw new BackEndException(1193, "instantiation.activation_assistance");
                default:
                    throw new BackEndException(1190, "instantiation.activation_assistance");
            }
        }
    }
}
