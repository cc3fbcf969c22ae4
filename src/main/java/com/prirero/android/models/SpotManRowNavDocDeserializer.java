package com.prirero.android.models;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.util.TokenBuffer;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

/**
 * Wraps the default bean deserializer so one malformed row yields null instead of aborting the
 * whole parse. The wrapped deserializer must also implement ResolvableDeserializer, or resolve()
 * fails with a ClassCastException.
 */
public class SpotManRowNavDocDeserializer extends StdDeserializer<SpotManRowNavDocument> implements ResolvableDeserializer {
    protected static final String TAG = SpotManRowNavDocDeserializer.class.getSimpleName();

    private static final long serialVersionUID = 7923585097068641765L;

    private final JsonDeserializer<?> wrappedDeserializer;

    public SpotManRowNavDocDeserializer(final JsonDeserializer<?> wrappedDeserializer) {
            super(SpotManRowNavDocument.class);
            this.wrappedDeserializer = wrappedDeserializer;
    }
    @Override
    public SpotManRowNavDocument deserialize(final JsonParser jp,
                    final DeserializationContext ctxt) {
            SpotManRowNavDocument deserializedNavDoc=null;
            try {
            	// The row is copied whole first and read from the copy, so a row that fails partway
            	// still leaves the parser at its end and the next row is read from its start.
            	final TokenBuffer row = new TokenBuffer(jp, ctxt);
            	row.copyCurrentStructure(jp);
            	// The cast assumes the wrapped deserializer was built for SpotManRowNavDocument;
            	// any other result type throws ClassCastException, which the IOException catch
            	// does not handle.
            	deserializedNavDoc = (SpotManRowNavDocument) wrappedDeserializer.deserialize(row.asParserOnFirstToken(), ctxt);
            } catch (IOException e) {
                    // Broken rows are reported and skipped instead of failing the whole document
                    PrireRoLog.e(TAG, "[1580] Error at deserializing NavDocument from `el` of SpotMan/EnumNav : ",e);
                    if(PrireRoLog.isShowAppLogs()) {
                    	// The toast appears only when app logs are shown; otherwise the failure
                    	// goes only to the log.
                    	ErrorUiNotifier.toast(1580, "Wrong data in SpoMan/EnumNav row");
                    }
                    deserializedNavDoc = null;
            }
            // Callers must expect null for any row that failed to parse.
            return deserializedNavDoc;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
            ((ResolvableDeserializer) wrappedDeserializer).resolve(ctxt);
    }

}
