/*
 * Defines the contract for the anti-bot plugin: its version, name, platform object, files, server,
 * logger, reload and handlers. Most default methods forward to the object returned by
 * getBootstrap, so getBootstrap must return a ready instance before any of them is called.
 */
package com.prisarel.antibot;

import java.io.File;

public interface BotPlugin<Plugin> {

    String getVersion();

    String getName2();

    Plugin getPlugin();

    File getFile();

    boolean isEnabled();

    ServerBridge getServer();

    MessageLogger2 getLogger();

    void reload();

    AntiBotBootstrap getBootstrap();

    MessageHandler getHandler();

    PluginService getService();

    /**
     * Hands the checks to the bootstrap unchanged; the required first argument means at least one
     * check is always passed.
     */
    default void applyTo(AbstractAntiBotCheck<?> firstCheck, AbstractAntiBotCheck<?>... otherChecks) {
        getBootstrap().applyTo(firstCheck, otherChecks);
    }

    Object getValue(int provider);

    /**
     * The cast is unchecked, so a type argument that does not match the module's real class fails
     * with ClassCastException at the caller's assignment.
     */
    default <T extends DelegatingHandle> T getEngine() {
        return (T) getBootstrap().getModule();
    }

    /**
     * Forwards one required message plus any extras to the bootstrap.
     */
    default void dispatchToAll(ChatMessageType2 message, ChatMessageType2... additionalMessages) {
        getBootstrap().dispatchToAll(message, additionalMessages);
    }

    default CipherStrings getCipherStrings() {
        return getBootstrap().getScheduler();
    }

    default FileDataStore getDataStore() {
        return getBootstrap().getLoader();
    }

    default File getDataFolder() {
        return getBootstrap().getDataFile();
    }

    default ResourceLoader getResourceLoader() {
        return getBootstrap().getDescriptor();
    }

    default LibraryLoader getLibraryLoader() {
        return getBootstrap().getStore();
    }

    default PluginFile getPluginFile() {
        return getBootstrap().getLoaderImpl();
    }

    default AntiBotStrings getStrings() {
        return getBootstrap().getSession();
    }

    default PlayerLookup getPlayerLookup() {
        return getBootstrap().getPendingQueue();
    }
}
