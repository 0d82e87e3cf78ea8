/*
 * Has Gson write a ConfigDocument as only its data field, so the document wrapper adds no extra
 * level to the JSON.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class JsonSerializerAdapter implements JsonSerializer<ConfigDocument> {

    final GsonConfigSerializer settings;

    JsonSerializerAdapter(GsonConfigSerializer settings) {
        this.settings = settings;
    }

    @Override
    public JsonElement serialize(ConfigDocument document, Type type, JsonSerializationContext context) {
        // Going through the context applies this Gson's other adapters to data.
        return context.serialize(document.data);
    }
}
