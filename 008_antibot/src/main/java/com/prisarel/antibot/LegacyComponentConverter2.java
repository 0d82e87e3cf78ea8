/*
 * Does the same conversion as ComponentTextSerializer, using the flag and serializer held in
 * ComponentSerializerSettings. It has no static setup of its own, so it never assigns those
 * settings.
 */
package com.prisarel.antibot;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class LegacyComponentConverter2 implements StringPacketFactory {

  private static int flag;

  private static GsonComponentSerializer serializer;

  public LegacyComponentConverter2() {}

  @Override
  public String encodeText(String message) {
    TextComponent textComponent =
        LegacyTextFormatter2.parseLegacy(message, ComponentSerializerSettings.flag != 0);
    return ComponentSerializerSettings.serializer.serialize(textComponent);
  }
}
