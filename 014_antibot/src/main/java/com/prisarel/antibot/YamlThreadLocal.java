/*
 * Gives each thread its own SnakeYAML instance, built lazily the first time that thread calls get.
 * Each instance dumps in block style and represents objects through a YamlDumpRepresenter that
 * receives this thread-local. It loads with a default Constructor. The YamlConfigLoader owner is
 * kept for that representer to reach.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.DumperOptions.FlowStyle;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

/**
 * ThreadLocal is used raw, so get returns Object and callers must cast to Yaml.
 */
class YamlThreadLocal extends ThreadLocal {
    final YamlConfigLoader owner;

    YamlThreadLocal(YamlConfigLoader owner) {
        this.owner = owner;
    }

    @Override
    protected Object initialValue() {
        return createYaml();
    }

    protected Yaml createYaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(FlowStyle.BLOCK);
        // The representer and the Yaml share the same DumperOptions, so the block flow style
        // applies to both.
        YamlDumpRepresenter yamlRepresenter = new YamlDumpRepresenter(this, dumperOptions);
        return new Yaml(new Constructor(new LoaderOptions()), yamlRepresenter, dumperOptions);
    }
}
