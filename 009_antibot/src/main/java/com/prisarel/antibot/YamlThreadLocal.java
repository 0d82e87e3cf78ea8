/*
 * Gives each thread its own Yaml instance, created lazily on that thread's first get via
 * createYaml. Each instance uses block flow style and a YamlRepresenter that receives this
 * thread-local, which carries the ConfigFileType passed to the constructor.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal<Yaml> {
    final ConfigFileType session;

    @Override
    protected Yaml initialValue() {
        return createYaml();
    }

    /**
     * Builds a fresh Yaml on each call, so overriding it changes what every new thread receives.
     */
    protected Yaml createYaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        YamlRepresenter representer = new YamlRepresenter(this, options);
        return new Yaml(new Constructor(new LoaderOptions()), representer, options);
    }

    YamlThreadLocal(ConfigFileType session) {
        this.session = session;
    }

}
