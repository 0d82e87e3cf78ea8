/*
 * YAML representer subclass that only adds an options field, which is never set here.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class YamlRepresenter2 extends Representer {

    YamlThreadLocal2 options;

}
