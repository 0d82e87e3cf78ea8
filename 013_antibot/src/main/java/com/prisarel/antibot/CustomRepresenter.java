/*
 * YAML representer that keeps its owning ProxyConfig and registers ConfigRepresenter, built with
 * itself, for ConfigNode values.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter extends Representer {

    final ProxyConfig owner;

    CustomRepresenter(ProxyConfig owner, DumperOptions options) {
        super(options);
        this.owner = owner;

        this.representers.put(ConfigNode.class, new ConfigRepresenter(this));
    }

}
