package com.prisarel.antibot;

/**
 * Logging contract for a named source. logFormatted runs String.format before calling log.
 * getSender picks the player or console descriptor depending on whether the implementer is a
 * PlayerSession.
 */
public interface MessageLogger extends ValueSupplier {

    default void logFormatted(String message, Object... parameters) {
        log(String.format(message, parameters));
    }

    String getName();

    boolean isEnabled(String logName);

    default DescriptorDecryptor getSender() {
        return this instanceof PlayerSession ?
                DescriptorDecryptor.PLAYER :
                DescriptorDecryptor.CONSOLE;
    }

    void log(String message);

}
