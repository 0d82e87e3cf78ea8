/*
 * Gives each thread its own lazily built Yaml instance, which dumps in block style and uses a
 * CustomRepresenter tied to this holder.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal{
    final YamlConfig config;

    YamlThreadLocal(YamlConfig config) {
        this.config = config;
    }

    @Override
    protected Object initialValue() {
        // ThreadLocal calls this on a thread's first get(), so each thread builds its own Yaml.
        return createYaml();
    }

    protected Yaml createYaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // One DumperOptions instance goes to both the representer and the Yaml.
        CustomRepresenter representer = new CustomRepresenter(this, dumperOptions);
        return new Yaml(new Constructor(new LoaderOptions()), representer, dumperOptions);
    }

}
