/*
 * Converts text with legacy formatting codes into BungeeCord chat components, then serializes
 * those components as one JSON string.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeJsonSerializer implements StringPacketFactory {

    @Override
    public String encodeText(String message) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(message));
    }
}
