/*
 * Builds one static Jackson ObjectMapper when the class loads and hands out that same instance.
 * The mapper ignores unknown JSON properties and leaves null fields out when writing. A module
 * wraps the deserializer Jackson builds for SpotManRowNavDocument in SpotManRowNavDocDeserializer,
 * which is given the original so it can delegate to it.
 */
package com.prirero.android.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.prirero.android.models.SpotManRowNavDocDeserializer;
import com.prirero.android.models.SpotManRowNavDocument;

/**
 * Holds the one shared, thread-safe ObjectMapper of the app.
 */
public final class ObjectMapperFactory {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        SimpleModule module = new SimpleModule();
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
                    BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                // Only an exact class match is wrapped, so subclasses and every other bean keep
                // Jackson's own deserializer.
                return beanDesc.getBeanClass() == SpotManRowNavDocument.class
                        ? new SpotManRowNavDocDeserializer(deserializer) : deserializer;
            }
        });
        // Registered inside the static block, before getObjectMapper can return the mapper.
        MAPPER.registerModule(module);
    }

    private ObjectMapperFactory() { }

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }
}
