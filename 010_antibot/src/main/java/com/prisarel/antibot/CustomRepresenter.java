/*
 * Registers a representer so the YAML dumper writes a ConfigSection by representing its values
 * field instead of the section object itself.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter extends Representer {

  final YamlConfig settings;

  CustomRepresenter(YamlConfig settings, DumperOptions options) {
    super(options);
    this.settings = settings;
    // The cast is needed because n arrives as a plain Object.
    super.representers.put(ConfigSection.class, (Represent) n -> represent(((ConfigSection)n).values));
  }
}
