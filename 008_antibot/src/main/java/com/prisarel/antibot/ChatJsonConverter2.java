/*
 * Turns legacy colour-coded text into a chat component JSON string with the BungeeCord chat
 * library.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatJsonConverter2 implements StringPacketFactory {

    @Override
    public String encodeText(String text) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(text));
    }
}
