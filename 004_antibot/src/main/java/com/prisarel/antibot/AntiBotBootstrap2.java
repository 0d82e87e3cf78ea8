/*
 * Adapts a Bukkit loader to the plugin's core. The constructor builds a guard, an AntiBotBootstrap
 * core and a logger over the loader's JUL logger. The load, enable and disable hooks forward to
 * the core's start2, load and stop. Settings, scheduler, name and version queries are answered
 * from the core, while the server, the data folder and the enabled state come from the loader. The
 * notify methods pass lifecycle events to the core's module when one is present.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class AntiBotBootstrap2 implements LoaderBootstrap, BotPlugin, BufferWriter {

  private static int portKey;
  static {
    portKey = Integer.reverse(Integer.MIN_VALUE);
  }

  private static int slotCount = Integer.reverse(0);

  private final BukkitLoader loader;
  final AntiBotBootstrap core;

  private final PluginGuard handler;
  private final MessageLogger2 logger;

  public BukkitLoader getLoader() {
    return loader;
  }

  public Server getServer() {
    return loader.getServer();
  }

  @Override
  public boolean isEnabled() {
    return loader.isEnabled();
  }

  protected FileStorage[] createSlots() {
    // An AuthProfile array returned under the FileStorage[] type, so storing any other FileStorage
    // subtype into it throws ArrayStoreException.
    return new AuthProfile[slotCount];
  }

  public AntiBotBootstrap2(BukkitLoader loader, String version, ResourceLoader rl) {
    this.loader = loader;
    this.handler = new PluginGuard(this);
    // The core receives this before logger is assigned, so getLogger returns null if it is called
    // during the core's construction.
    this.core = new AntiBotBootstrap(version, loader.getVersion(), rl, this);
    this.logger = new JulLogSink(loader.getLogger());
  }

  public void load() {
    core.start2();
  }

  public void enable() {
    core.load();
  }

  @Override
  public void reload() {
    // Reloading only disables the plugin through Bukkit's plugin manager, and does nothing when
    // the plugin is already disabled.
    if (isEnabled()) {
      loader.getServer().getPluginManager().disablePlugin(loader);
    }
  }

  public void disable() {
    core.stop();
  }

  @Override
  public AntiBotBootstrap sink() {
    return core;
  }

  @Override
  public Object getPlugin() {
    return getLoader();
  }

  @Override
  public MessageHandler getSettingsHandler() {
    return getSettingsImpl();
  }

  public ChannelRegistrar3 getSettingsImpl() {
    // The cast throws ClassCastException if the core's context is not a ChannelRegistrar3.
    return (ChannelRegistrar3) core.getContext();
  }

  @Override
  public TaskScheduler2 getApiHandler() {
    return getApiImpl();
  }

  public PlatformScheduler getApiImpl() {
    return (PlatformScheduler) core.getListener();
  }

  @Override
  public Object getValue(int key) {
    // Only the port key yields a value, the server port boxed as an Integer; any other key gives
    // null.
    if (key == portKey) {
      return getServer().getPort();
    }

    return null;
  }

  @Override
  public String getName2() {
    return core.version;
  }

  @Override
  public String getVersion() {
    return core.name;
  }

  @Override
  public ServerBridge getHandler() {
    return handler;
  }

  @Override
  public File getFile() {
    return loader.getDataFolder();
  }

  @Override
  public MessageLogger2 getLogger() {
    return logger;
  }

  @Override
  public String toString() {
    return core.toString();
  }

  protected void notifyReload() {
    // Each notify method does nothing when the core has no module.
    if (core.hasModule()) {
      core.getModule().onReload();
    }
  }

  protected void notifyUpdate() {
    if (core.hasModule()) {
      core.getModule().onUpdate();
    }
  }

  protected void notifyStart() {
    if (core.hasModule()) {
      core.getModule().onStart();
    }
  }

  protected void notifyShutdown() {
    if (core.hasModule()) {
      core.getModule().onShutdown();
    }
  }
}
