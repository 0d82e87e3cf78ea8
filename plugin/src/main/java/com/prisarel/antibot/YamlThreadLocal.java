/*
 * Gives each thread its own Yaml instance, alongside a shared YamlConfig settings field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;

class YamlThreadLocal extends ThreadLocal<Yaml> {
    YamlConfig settings;
}
