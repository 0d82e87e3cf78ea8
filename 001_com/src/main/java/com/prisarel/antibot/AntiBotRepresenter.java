/*
 * Turns configuration objects into YAML by extending the library Representer and registering an
 * ObjectRepresenter for ConfigSection values, keeping the YamlThreadLocal in a package-visible
 * field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class AntiBotRepresenter extends Representer {
    final YamlThreadLocal config;

    AntiBotRepresenter(YamlThreadLocal yamlThreadLocal, DumperOptions options) {
        super(options);
        config = yamlThreadLocal;
        representers.put(
                ConfigSection.class, new ObjectRepresenter(this));
    }
}
