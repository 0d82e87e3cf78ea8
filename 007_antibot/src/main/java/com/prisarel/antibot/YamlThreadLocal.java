/*
 * Gives each thread its own Yaml instance, built on first get(), with block-style output and a
 * representer bound to this holder.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal<Yaml> {

  final ConfigFile configFile;

  @Override
  protected Yaml initialValue() {
    return createYaml();
  }

  /**
   * Each call builds fresh options and a fresh representer, so threads share none of these
   * objects.
   */
  protected Yaml createYaml() {
    DumperOptions dumperOptions = new DumperOptions();
    dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

    YamlRepresenter representer = new YamlRepresenter(this, dumperOptions);
    return new Yaml(new Constructor(new LoaderOptions()), representer, dumperOptions);
  }

  YamlThreadLocal(ConfigFile configFile) {
    this.configFile = configFile;
  }
}
