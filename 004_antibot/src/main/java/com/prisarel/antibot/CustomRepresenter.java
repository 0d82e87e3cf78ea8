/*
 * A YAML Representer that registers a ConfigWrapperRepresenter for ConfigDocument when
 * constructed, so wrapped documents dump as their content; it also holds a YamlThreadLocal.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter extends Representer {

    final YamlThreadLocal factory;

    CustomRepresenter(YamlThreadLocal factory, DumperOptions options) {
        super(options);
        this.factory = factory;
        this.representers.put(ConfigDocument.class, new ConfigWrapperRepresenter(this));
    }
}
