/*
 * Extends the bundled snakeyaml Representer with one package-visible settings field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter extends Representer {
    YamlThreadLocal2 settings;
}
