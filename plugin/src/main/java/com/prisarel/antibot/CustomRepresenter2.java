/*
 * Subclass of the bundled SnakeYAML Representer that adds a package-private YamlThreadLocal2
 * settings field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter2
extends Representer {
    YamlThreadLocal2 settings;

    CustomRepresenter2() {
    }
}
