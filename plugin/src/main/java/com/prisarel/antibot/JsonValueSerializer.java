/*
 * Serializes a Config for Gson by serializing only its value field, so the JSON holds that value
 * rather than the Config wrapper.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class JsonValueSerializer implements JsonSerializer<Config> {

    final BinarySerializer holder;

    JsonValueSerializer(BinarySerializer holder) {
        this.holder = holder;
    }

    public JsonElement serialize(Config config, Type type, JsonSerializationContext context) {
        return this.serializeValue(config, type, context);
    }

    public JsonElement serializeValue(Config source, Type typeOfSrc, JsonSerializationContext context) {
        // typeOfSrc is not passed on, so the context picks a serializer from the runtime class of
        // value.
        JsonElement element = context.serialize(source.value);
        return element;
    }

}
