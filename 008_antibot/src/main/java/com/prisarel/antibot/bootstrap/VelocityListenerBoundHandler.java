/*
 * Subscribes to Velocity's ListenerBoundEvent and starts the plugin's injector once the proxy has
 * bound its Minecraft listener, reaching the plugin through the AntibotVelocity instance given at
 * construction.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.PluginListener;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ListenerBoundEvent;
import com.velocitypowered.api.network.ListenerType;

public class VelocityListenerBoundHandler implements PluginListener {
  /**
   * Source of the plugin whose injector runs; getPlugin's result is cast to AntiBotPlugin, so any
   * other type fails with ClassCastException.
   */
  public final AntibotVelocity velocity;

  public VelocityListenerBoundHandler(AntibotVelocity velocity) {
    this.velocity = velocity;
  }

  // Only the Minecraft listener triggers the injection, other listener types are ignored.
  @Subscribe
  public void onListenerBound(ListenerBoundEvent event) {
    if (event.getListenerType() == ListenerType.MINECRAFT) {
      ((AntiBotPlugin)this.velocity.getPlugin()).getInjector().inject();
    }
  }
}
