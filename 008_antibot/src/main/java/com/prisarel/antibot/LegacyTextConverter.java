/*
 * Converts text containing legacy formatting codes into a serialized JSON chat component string,
 * using the BungeeCord chat API.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class LegacyTextConverter implements StringPacketFactory {

    @Override
    public String encodeText(String legacyText) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(legacyText));
    }
}
