/*
 * Gson serializer that writes a Config as whatever its value field serializes to, delegating to
 * the context.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class PayloadSerializer implements JsonSerializer<Config> {
    @Override
    public JsonElement serialize(Config src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.value);
    }
}
