// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {

    String getId();
}
