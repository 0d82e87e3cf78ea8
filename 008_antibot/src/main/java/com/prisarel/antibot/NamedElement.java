package com.prisarel.antibot;

public interface NamedElement extends Supplier2 {

    String getName();

    /**
     * Writes name first, then each alias in the order given.
     */
    default void addAliases(String name, String... aliases) {
        write(name);
        for (String alias : aliases) {
            write(alias);
        }
    }

    default ConnectionType getKind() {
        // PLAYER only for PlayerSender instances. Every other element is OTHER.
        return this instanceof PlayerSender ? ConnectionType.PLAYER : ConnectionType.OTHER;
    }
}
