/*
 * Hands each thread its own lazily built Yaml instance that writes in block style.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal {

    /**
     * Keeps the YamlConfigFormat this thread-local was created for.
     */
    final YamlConfigFormat owner;

    protected Yaml createYaml() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        // The representer is given this thread-local as well as the options, and the same options
        // object goes to Yaml.
        final YamlRepresenter representer = new YamlRepresenter(this, options);
        return new Yaml(new Constructor(new LoaderOptions()), representer, options);
    }

    YamlThreadLocal(YamlConfigFormat yamlConfigFormat) {
        owner = yamlConfigFormat;
    }

    @Override
    protected Object initialValue() {
        // Runs on the first get() in each thread; ThreadLocal is used raw here, so callers have to
        // cast the result to Yaml.
        return createYaml();
    }
}
