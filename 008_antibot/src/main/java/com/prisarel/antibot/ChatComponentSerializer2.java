/*
 * Turns legacy formatted text into a JSON chat component string through the BungeeCord chat API.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatComponentSerializer2 implements StringPacketFactory {
    @Override
    public String encodeText(String message) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(message));
    }
}
