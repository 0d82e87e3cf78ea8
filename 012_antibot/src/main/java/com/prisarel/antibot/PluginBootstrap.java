/*
 * Adapts a Bukkit loader to the anti-bot's platform interfaces and hands most work to an
 * AntiBotBootstrap core that the constructor builds. The load, enable and disable calls go
 * straight to the core. The module hooks reach the core's module instance only when the core
 * reports a pending restart. The server, the data folder and the enabled state come from the
 * loader, and the logger bridge and the guard are fixed at construction.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class PluginBootstrap implements LoaderBootstrap, Forwarder, AntiBotPlatform {

  private static int moduleCount = Integer.reverse(0);
  private static int portCode = Integer.reverse(Integer.MIN_VALUE);

  private final BukkitLoader loader;
  private final BotLogger logger;
  private final PluginGuard listeners;
  final AntiBotBootstrap core;

  public BukkitLoader getSettingsView() {
    return loader;
  }

  public void enable() {
    core.start2();
  }

  @Override
  public String getPluginName() {
    return core.displayName;
  }

  public void disable() {
    core.shutdown();
  }

  protected void startModules() {
    if (core.isRestartPending()) {
      core.getModuleInstance().startModules();
    }
  }

  @Override
  public CacheHandle getProfile() {
    return getProtectionManager();
  }

  @Override
  public String toString() {
    return core.toString();
  }

  @Override
  public AntiBotBootstrap getTarget2() {
    return core;
  }

  protected void stopModules() {
    if (core.isRestartPending()) {
      core.getModuleInstance().stopModules();
    }
  }

  @Override
  public String getPrefix() {
    return core.moduleName;
  }

  public Server getServer() {
    return loader.getServer();
  }

  @Override
  public boolean isActive() {
    return loader.isEnabled();
  }

  @Override
  public BotLogger getScheduler() {
    return logger;
  }

  public ChannelRegistrar2 getProtectionManager() {
    // Casts whatever ensureReady returns, so a different runtime type throws ClassCastException
    // here and also in getProfile, which goes through this method.
    return (ChannelRegistrar2) core.ensureReady();
  }

  @Override
  public void reload() {
    // Only disables the loader through the plugin manager, and does nothing when the loader is
    // already inactive.
    if (isActive()) {
      loader.getServer().getPluginManager().disablePlugin(loader);
    }
  }

  protected void reload2() {
    if (core.isRestartPending()) {
      core.getModuleInstance().reload2();
    }
  }

  @Override
  public File getConfigFile() {
    return loader.getDataFolder();
  }

  @Override
  public Object resolve(int key) {
    // Only a key equal to portCode yields the server port, boxed as an Integer; every other key
    // gives null.
    if (key == portCode) {
      return getServer().getPort();
    }
    return null;
  }

  protected void onReload() {
    if (core.isRestartPending()) {
      core.getModuleInstance().onReload();
    }
  }

  @Override
  public Object getPlugin() {
    return getSettingsView();
  }

  protected ServerInfo2[] createModules() {
    // Returns an array sized by moduleCount whose elements are all null.
    return new ProtectedEntry[moduleCount];
  }

  @Override
  public BotGuard getRegistry() {
    return listeners;
  }

  @Override
  public ConfigHolder setDebug(boolean z2) {
    return core.selectPool(z2);
  }

  public PluginBootstrap(BukkitLoader loader, String version, ResourceLoader resources) {
    this.loader = loader;
    this.listeners = new PluginGuard(this);
    this.core = new AntiBotBootstrap(version, loader.getVersion(), resources, this);
    this.logger = new JavaLoggerBridge(loader.getLogger());
  }

  public void load() {
    core.runProtectedStartup();
  }
}
