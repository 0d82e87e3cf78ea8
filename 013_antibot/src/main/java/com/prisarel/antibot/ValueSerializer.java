/*
 * A Gson serializer that emits only a ConfigNode's value field, handing it back to the
 * serialization context so the value's runtime type decides its JSON form.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ValueSerializer implements JsonSerializer<ConfigNode> {
    final JsonConfigStore owner;

    ValueSerializer(JsonConfigStore configStore) {
        owner = configStore;
    }

    @Override
    public JsonElement serialize(ConfigNode node, Type type, JsonSerializationContext context) {
        return context.serialize(node.value);
    }
}
