/*
 * A Gson serializer that writes a ValueHolder as the JSON of its wrapped value alone, so the
 * holder adds no surrounding object.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ValueSerializer implements JsonSerializer<ValueHolder> {
    final PluginHolder owner;

    public JsonElement serializeValue(ValueHolder valueHolder, Type type, JsonSerializationContext jsonSerializationContext) {
        // The context serializes the value using its runtime class, so Gson's registered adapters
        // apply to it.
        return jsonSerializationContext.serialize(valueHolder.value);
    }

    ValueSerializer(PluginHolder pluginHolder) {
        this.owner = pluginHolder;
    }

    @Override
    public JsonElement serialize(ValueHolder valueHolder, Type type, JsonSerializationContext jsonSerializationContext) {
        // Gson calls this entry point, which hands off unchanged to serializeValue.
        return serializeValue(valueHolder, type, jsonSerializationContext);
    }
}
