package com.tallavik.android.nabu.base.json.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the app's shared Jackson mapper. Unknown JSON properties are ignored, since the models
 * list only the fields the app reads.
 */
public class JsonMapperHolder {
    private static final JsonMapperHolder instance = new JsonMapperHolder();

    private final ObjectMapper mapper;

    private JsonMapperHolder() {
        mapper = buildJsonMapper();
    }

    public static JsonMapperHolder getInstance() {
        return instance;
    }

    /**
     * The shared mapper.
     */
    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * A new mapper with the app's configuration.
     */
    public ObjectMapper buildJsonMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }
}
