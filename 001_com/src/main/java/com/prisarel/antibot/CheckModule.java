/*
 * Describes a check module, typed by the platform's plugin object, that a platform supplies
 * through abstract getters. Most default methods forward to the AntiBotCore from getDelegate(), so
 * getDelegate() must return a usable instance before any of them is called.
 */
package com.prisarel.antibot;

import java.io.File;

public interface CheckModule<Plugin> {

  /**
   * Taking one required check plus varargs means a call with no arguments does not compile; both
   * parts go to the delegate unchanged.
   */
  default void register(AbstractCheck<?> check,
      AbstractCheck<?>... checks) {
    getDelegate().register(check, checks);
  }

  PluginLogger getLogger();

  Object resolve(int index);

  default ApiSession getCommandHandler() {
    return getDelegate().getCommandHandler();
  }

  String getIdentifier();

  File getDataFolder();

  default ConfigFile getMetrics() {
    return getDelegate().getMetrics();
  }

  default File getFile() {
    return getDelegate().getFile();
  }

  default BotSession getExecutor() {
    return getDelegate().getExecutor();
  }

  /**
   * The caller's assignment picks T, so the type is not checked at this line.
   */
  default <T extends Module> T getWrapped() {
    return getDelegate().getModule();
  }

  default EventRegistry getStorage() {
    return getDelegate().getStorage();
  }

  PlatformAdapter getCommandSet();

  default SecretStore getEventBus() {
    return getDelegate().getEventBus();
  }

  void reload();

  String getName2();

  boolean isEnabled();

  EntryProvider getDescription();

  default ConfigView getConfigManager() {
    return getDelegate().getConfigManager();
  }

  /**
   * Like the check overload, at least one callback is required by the signature.
   */
  default void register(
      ResultCallback callback,
      ResultCallback... callbacks) {
    getDelegate().register(callback, callbacks);
  }

  Plugin getPlugin();

  AntiBotCore getDelegate();

  PlatformOptions getChannel();
}
