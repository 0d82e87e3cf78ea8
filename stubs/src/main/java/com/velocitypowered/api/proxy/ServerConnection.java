// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public interface ServerConnection extends ChannelMessageSink {

    RegisteredServer getServer();
}
