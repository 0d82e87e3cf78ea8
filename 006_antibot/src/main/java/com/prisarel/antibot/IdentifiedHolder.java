/*
 * Pairs a ConnectionContext with an int identifier, both fixed in the constructor and returned
 * unchanged by the two getters.
 */
package com.prisarel.antibot;

public class IdentifiedHolder implements Identifiable {

    private final ConnectionContext target;
    private final int identifier;

    public IdentifiedHolder(ConnectionContext target, int identifier) {
        this.target = target;
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }

    public ConnectionContext getTarget() {
        return target;
    }
}
