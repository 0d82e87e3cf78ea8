/*
 * A YAML representer that keeps a YamlThreadLocal reference and represents ConnectionHolder2
 * values with an ObjectRepresenter.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class YamlDumpRepresenter extends Representer {

    final YamlThreadLocal plugin;

    YamlDumpRepresenter(YamlThreadLocal plugin, DumperOptions options) {
        super(options);
        this.plugin = plugin;
        // The ObjectRepresenter is given this representer.
        this.representers.put(ConnectionHolder2.class, new ObjectRepresenter(this));
    }


}
