/*
 * Turns legacy-formatted text into a JSON chat component string using the BungeeCord serializer.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatJsonConverter implements StringPacketFactory {

    @Override
    public String encodeText(String text) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(text));
    }
}
