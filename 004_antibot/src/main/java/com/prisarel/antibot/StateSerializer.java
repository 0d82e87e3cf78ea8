/*
 * Gson serializer that writes a ConfigDocument as whatever JSON Gson produces for its data field.
 * It goes through the caller's context, so adapters registered there apply.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class StateSerializer implements JsonSerializer<ConfigDocument> {
    final JsonConfigStore adapter;

    @Override
    public JsonElement serialize(ConfigDocument configDocument, Type type, JsonSerializationContext context) {
        return serializeValue(configDocument, type, context);
    }

    /**
     * The declared type is ignored, and only the data field's runtime content is serialized.
     */
    public JsonElement serializeValue(ConfigDocument configDocument, Type type, JsonSerializationContext context) {
        return context.serialize(configDocument.data);
    }

    StateSerializer(JsonConfigStore adapter) {
        this.adapter = adapter;
    }
}
