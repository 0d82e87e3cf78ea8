/*
 * Lets Gson turn a ConfigSection into JSON by serializing only its values through the
 * serialization context; serialize simply delegates to serializeConfig.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ConfigSectionSerializer implements JsonSerializer<ConfigSection> {
    final SectionSerializerSource sectionSerializer;

    ConfigSectionSerializer(SectionSerializerSource sectionSerializer) {
        this.sectionSerializer = sectionSerializer;
    }

    @Override
    public JsonElement serialize(ConfigSection configSection, Type type, JsonSerializationContext jsonSerializationContext) {
        return this.serializeConfig(configSection, type, jsonSerializationContext);
    }

    public JsonElement serializeConfig(ConfigSection configSection, Type type, JsonSerializationContext jsonSerializationContext) {
        // The type argument is ignored: the context picks a serializer from the runtime type of
        // the values object, not from the ConfigSection type passed in.
        return jsonSerializationContext.serialize((Object)configSection.values);
    }
}
