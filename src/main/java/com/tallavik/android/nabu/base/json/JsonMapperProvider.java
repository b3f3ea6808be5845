/*
 * Every accessor forwards to the one mapper in JsonMapperHolder, so getObjectMapper and getMapper
 * return the same object, and a configuration change made through either reaches every caller.
 */
package com.tallavik.android.nabu.base.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.base.json.mapper.JsonMapperHolder;

/**
 * Gives access to the shared mapper of JsonMapperHolder.
 */
public class JsonMapperProvider {
    private static final JsonMapperProvider instance = new JsonMapperProvider();

    private JsonMapperProvider() {
    }

    public static JsonMapperProvider getInstance() {
        return instance;
    }

    /**
     * Static, so the holder can be reached without getInstance.
     */
    public static JsonMapperHolder getHolder() {
        return JsonMapperHolder.getInstance();
    }

    public ObjectMapper getObjectMapper() {
        return JsonMapperHolder.getInstance().getMapper();
    }

    public ObjectMapper getMapper() {
        return JsonMapperHolder.getInstance().getMapper();
    }
}
