/*
 * Ties the antibot core to one host plugin. Most default methods forward to the AntiBotConstants
 * from getConstants. An implementation supplies that object along with the plugin, session, config
 * file, report source, file and name. getConstants must return a non-null object before any
 * default accessor is called, or those calls throw NullPointerException.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginBridge<Plugin> {
    Scheduler configure(boolean debug);

    Plugin getPlugin();
    
    void reload();

    String getName();

    boolean isEnabled();

    String label();

    default MessageCodec getCodec() {
        return getConstants().getCodec();
    }

    default BotLoader getLoader() {
        return getConstants().getLoader();
    }

    default ClassDefiner getClassDefiner() {
        return getConstants().getClassDefiner();
    }

    PlayerSession2 getSession();

    default ProtectedRecord getProtectedRecord() {
        return getConstants().getProtectedRecord();
    }

    ConfigFile2 getConfigFile();

    default ModuleVerifier getVerifier() {
        return getConstants().getVerifier();
    }

    default PlayerManager getPlayerManager() {
        return getConstants().getPlayerManager();
    }

    File getFile();

    default File getDirectory() {
        return getConstants().getDirectory();
    }

    ReportSource getReportSource();

    /**
     * Taking one direction plus varargs means a caller must pass at least one.
     */
    default void addDirections(ChannelDirection direction, ChannelDirection... directions) {
        getConstants().addDirections(direction, directions);
    }

    default AddressFilterRegistry getFilterRegistry() {
        return getConstants().getFilterRegistry();
    }

    AntiBotConstants getConstants();

    /**
     * The caller's assignment target decides T, and the lookup is left to the constants object.
     */
    default <T extends ProxyDelegate> T getDelegate() {
        return this.getConstants().getDelegate();
    }

    Object getValue(int index);

    default void register(CommandHandler<?> handler, CommandHandler<?>... commandHandlers) {
        getConstants().register(handler, commandHandlers);
    }
}
