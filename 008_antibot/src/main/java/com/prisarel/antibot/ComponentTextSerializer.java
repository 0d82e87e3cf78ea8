/*
 * Turns a string with legacy formatting codes into JSON text. LegacyTextFormatter2 builds a
 * TextComponent, and a Gson serializer writes it out. Both the flag and the serializer are read
 * from ComponentSerializerSettings, which this class's static block fills.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class ComponentTextSerializer implements StringPacketFactory {

  private static int flag;

  private static GsonComponentSerializer serializer;

  static {
    ComponentSerializerSettings.flag = Integer.reverse(0);
    // downsampleColors makes the serializer write RGB colors as the nearest named legacy color.
    ComponentSerializerSettings.serializer =
        GsonComponentSerializer.builder().downsampleColors().build();
  }

  public ComponentTextSerializer() {}

  @Override
  public String encodeText(String message) {
    TextComponent textComponent =
        LegacyTextFormatter2.parseLegacy(message, ComponentSerializerSettings.flag != 0);
    return ComponentSerializerSettings.serializer.serialize(textComponent);
  }
}
