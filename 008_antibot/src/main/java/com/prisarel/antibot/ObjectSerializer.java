package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ObjectSerializer implements JsonSerializer<Config> {
    BinarySerializer delegate;

    public JsonElement serialize(Config config, Type type, JsonSerializationContext context) {
        return context.serialize(config.data);
    }
}
