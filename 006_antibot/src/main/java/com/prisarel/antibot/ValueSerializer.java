/*
 * Gson serializer that emits only a SerializableValue's wrapped value, not the wrapper.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ValueSerializer implements JsonSerializer<SerializableValue> {
    final GsonConfigManager source;

    @Override
    public JsonElement serialize(SerializableValue value, Type type, JsonSerializationContext context) {
        // The context serializes the inner object by its runtime class with Gson's registered
        // adapters.
        return context.serialize(value.value);
    }

    ValueSerializer(GsonConfigManager manager) {
        this.source = manager;
    }
}
