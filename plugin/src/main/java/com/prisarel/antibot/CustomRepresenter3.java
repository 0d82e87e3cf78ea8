/*
 * Customizes YAML output by registering an ObjectRepresenter for Config instances, built with this
 * representer.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter3 extends Representer {

    final YamlThreadLocal2 config;

    /**
     * The YamlThreadLocal2 is kept in a package-visible field.
     */
    CustomRepresenter3(YamlThreadLocal2 config) {
        super();
        this.config = config;
        this.representers.put(Config.class, new ObjectRepresenter(this));
    }

}
