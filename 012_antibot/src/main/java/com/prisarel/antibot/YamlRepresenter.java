/*
 * Dumps ConfigDocument values through a NodeRepresenter bound to this representer, and keeps the
 * owning YamlThreadLocal in plugin.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class YamlRepresenter extends Representer {
    final YamlThreadLocal plugin;

    YamlRepresenter(YamlThreadLocal owner, DumperOptions options) {
        super(options);
        this.plugin = owner;
        this.representers.put(ConfigDocument.class, new NodeRepresenter(this));
    }
}
