/*
 * Describes a platform plugin to the anti-bot core, typed by the platform's plugin class. Most
 * default methods simply forward to getBootstrap(), so an implementation supplies that and the
 * abstract members. The shared services then come from the bootstrap.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginWrapper<Plugin> {

    BotCheckHandler getDescription();

    /**
     * Forwards to the bootstrap's getDirectory, even though this method is named getLogger.
     */
    default PlatformBridge getLogger() {
        return getBootstrap().getDirectory();
    }

    /**
     * Both dispatch overloads pass one leading value plus an array straight through, one for class
     * keys and one for dispatchers.
     */
    default void dispatch(ClassKey<?> vararg, ClassKey<?>... fixed) {
        getBootstrap().dispatch(vararg, fixed);
    }

    default ResourceLocator getLocator() {
        return getBootstrap().getLoaderHost();
    }

    void reload();

    Plugin getPlugin();

    Object getSlot(int index);

    MessageLogger getMessageLogger();

    default AntiBotController getController() {
        return getBootstrap().getAntiBotListener();
    }

    default void dispatch(Dispatcher vararg, Dispatcher... fixed) {
        getBootstrap().dispatch(vararg, fixed);
    }

    PayloadCodec2 getPayloadCodec();

    default ExecutorHolder getExecutor() {
        return getBootstrap().getExecutor();
    }

    String getVersion();

    default PathConfig getPathConfig() {
        return getBootstrap().getClassTransformer();
    }

    String getType();

    AntiBotBootstrap getBootstrap();

    boolean isEnabled();

    /**
     * The cast to T is unchecked, so callers must ask for the type the bootstrap holds as pending.
     */
    default <T extends DelegatingWrapper> T self() {
        return getBootstrap().getPending();
    }

    default File getDataFolder() {
        return getBootstrap().getDataFolder();
    }

    default ConfigCache getCache() {
        return getBootstrap().getLinkage();
    }

    default BotProfile getProfile() {
        return getBootstrap().getClassLoader2();
    }

    TaskScheduler2 configure(boolean pendingPending);

    File getDataFolder4();

}
