/*
 * Turns section-coded legacy text into chat JSON by parsing it into BungeeCord components and
 * serializing those.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeSerializer implements StringPacketFactory {

    public BungeeSerializer() {
    }

    @Override
    public String encodeText(String legacyInput) {
        // Formatting codes split the text into a component array.
        BaseComponent[] components = TextComponent.fromLegacyText(legacyInput);
        return ComponentSerializer.toString(components);
    }

}
