/*
 * Implements StringPacketFactory by converting legacy formatted text into a serialized JSON chat
 * component string.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class LegacyJsonSerializer implements StringPacketFactory {
    @Override
    public String encodeText(String str) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(str));
    }
}
