// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.player.PlayerSettings;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource, ChannelMessageSink {

    String getUsername();

    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    PlayerSettings getPlayerSettings();

    long getPing();

    Optional<ServerConnection> getCurrentServer();

    boolean isActive();

    void spoofChatInput(String input);

    void disconnect(Component reason);
}
