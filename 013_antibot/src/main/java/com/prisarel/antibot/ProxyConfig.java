/*
 * Hands each thread its own SnakeYAML Yaml instance, built lazily by createYaml on that thread's
 * first get() call. Output is block-styled, and the representer is given this holder, through
 * which the loader field can be reached.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class ProxyConfig extends ThreadLocal {
    final YamlConfigLoader loader;

    @Override
    protected Object initialValue() {
        return createYaml();
    }

    protected Yaml createYaml() {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists as indented lines instead of inline braces and
        // brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        CustomRepresenter representer = new CustomRepresenter(this, options);
        return new Yaml(new Constructor(new LoaderOptions()), representer, options);
    }

    ProxyConfig(YamlConfigLoader loader) {
        this.loader = loader;
    }
}
