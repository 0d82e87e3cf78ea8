/*
 * Gives each thread its own SnakeYAML Yaml, created lazily on that thread's first get() through
 * initialValue, since a Yaml instance should not be shared across threads. Each uses a default
 * Constructor, a CustomRepresenter3 handed this holder, and block-style output.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal2 extends ThreadLocal<Yaml> {

    final YamlConfig config;

    YamlThreadLocal2(YamlConfig config) {
        this.config = config;
    }

    protected Yaml createYaml() {
        CustomRepresenter3 representer = new CustomRepresenter3(this);
        DumperOptions options = new DumperOptions();

        // Block style writes nested maps and lists as indented lines rather than inline braces and
        // brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new Constructor(), representer, options);
    }

    @Override
    protected Yaml initialValue() {
        return createYaml();
    }
}
