package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ObjectJsonSerializer implements JsonSerializer<ConfigSection> {

   final GsonConfigSerializer config;


   ObjectJsonSerializer(GsonConfigSerializer config) {
      this.config = config;
   }

   @Override
   public JsonElement serialize(ConfigSection section, Type type, JsonSerializationContext context) {
      return this.serializeEntry(section, type, context);
   }

   public JsonElement serializeEntry(ConfigSection serializableObject, Type type, JsonSerializationContext context) {
      return context.serialize(serializableObject.value);
   }
}
