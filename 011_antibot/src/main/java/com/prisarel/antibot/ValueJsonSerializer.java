/*
 * Gson serializer for ConfigDocument that writes only the document's value, so the wrapper object
 * leaves no trace in the JSON. The context picks the serializer that fits the value's runtime
 * type.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ValueJsonSerializer implements JsonSerializer<ConfigDocument> {
   final JsonConfigStore config;

   public JsonElement serializeValue(ConfigDocument document, Type type, JsonSerializationContext context) {
      // A null value is handed to the context, which turns it into JSON null.
      return context.serialize(document.value);
   }

   ValueJsonSerializer(JsonConfigStore config) {
      super();
      this.config = config;
   }

   @Override
   public JsonElement serialize(ConfigDocument document, Type type, JsonSerializationContext context) {
      // Gson calls this method; it passes its arguments on unchanged to serializeValue.
      return this.serializeValue(document, type, context);
   }
}
