/*
 * Gives each thread its own Yaml instance, built lazily by initialValue on that thread's first
 * get, with block-style dumping and a ConfigRepresenter that receives this holder and the same
 * options. The factory field keeps the YamlConfigFile that owns the holder.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal
{
    final YamlConfigFile factory;

    @Override
    protected Object initialValue() {
        return this.createYaml();
    }
    
    protected Yaml createYaml() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        final ConfigRepresenter representer = new ConfigRepresenter(this, options);
        return new Yaml(new Constructor(new LoaderOptions()), representer, options);
    }
    
    YamlThreadLocal(final YamlConfigFile factory) {
        super();
        this.factory = factory;
    }
}
