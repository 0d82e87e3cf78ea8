/*
 * Converts legacy formatted chat text into a JSON chat component string, by parsing it into
 * BungeeCord components and serializing them.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class LegacyTextConverter4 implements StringPacketFactory {

   @Override
   public String encodeText(String text) {
      BaseComponent[] bungee = TextComponent.fromLegacyText(text);
      return ComponentSerializer.toString(bungee);
   }
}
