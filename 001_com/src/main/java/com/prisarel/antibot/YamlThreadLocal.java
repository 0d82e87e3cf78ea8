/*
 * Gives each thread its own Yaml instance. The instance is built on that thread's first get
 * through initialValue, with block-style output, a loader using default options, and a representer
 * that receives this holder.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.DumperOptions$FlowStyle;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal {
    final YamlConfigProvider config;

    protected Yaml createYaml() {
        DumperOptions dumperOptions = new DumperOptions();
        // Block style writes nested maps and lists as indented lines instead of inline braces and
        // brackets.
        dumperOptions.setDefaultFlowStyle(DumperOptions$FlowStyle.BLOCK);
        // The representer gets this holder, not the provider, so it reaches the configuration only
        // through the config field.
        AntiBotRepresenter representer = new AntiBotRepresenter(this, dumperOptions);
        return new Yaml(new Constructor(new LoaderOptions()), representer, dumperOptions);
    }

    YamlThreadLocal(YamlConfigProvider yamlConfigProvider) {
        super();
        this.config = yamlConfigProvider;
    }

    @Override
    protected Object initialValue() {
        return this.createYaml();
    }
}
