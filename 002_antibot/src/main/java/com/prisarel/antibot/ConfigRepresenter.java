/*
 * Sets up a YAML representer that emits ConfigSection objects through YamlNodeRepresenter and
 * keeps the YamlThreadLocal it was given in a package-visible field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class ConfigRepresenter
  extends Representer {
  final YamlThreadLocal config;

  ConfigRepresenter(YamlThreadLocal config, DumperOptions options) {
    super(options);
    this.config = config;
    this.representers.put(ConfigSection.class, new YamlNodeRepresenter(this));
  }
}
