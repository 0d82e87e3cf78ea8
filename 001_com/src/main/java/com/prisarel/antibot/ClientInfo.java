/*
 * Describes a labelled message recipient. writeAll sends the first line and then the remaining
 * lines in order, and the mode is PLAYER only for PlayerHandle instances.
 */
package com.prisarel.antibot;

public interface ClientInfo extends DataStoreListener {
    void writeLine(String message);

    String getLabel();

    boolean accepts(String plain);

    default WriteMode getMode() {
        return this instanceof PlayerHandle ? WriteMode.PLAYER : WriteMode.NON_PLAYER;
    }

    default void writeAll(String first, String... remaining) {
        this.writeLine(first);
        for (String line : remaining) {
            this.writeLine(line);
        }
    }
}
