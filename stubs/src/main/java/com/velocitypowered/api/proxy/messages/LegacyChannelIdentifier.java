// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.proxy.messages;

public final class LegacyChannelIdentifier implements ChannelIdentifier {

    private final String name;

    public LegacyChannelIdentifier(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LegacyChannelIdentifier other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
