/*
 * Parses legacy-formatted text into Bungee components, then serializes them to a chat JSON string.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatSerializer implements StringPacketFactory {

    @Override
    public String encodeText(String src) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(src));
    }
}
