/*
 * A YAML representer that writes each HostHolder as its wrapped value, so the holder never appears
 * in the output; it also keeps the ConfigOptions it was built with.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class ConfigRepresenter extends Representer {

    final ConfigOptions settings;

    ConfigRepresenter(ConfigOptions settings, DumperOptions dumperOptions) {
        super(dumperOptions);
        this.settings = settings;
        // Registered after super so the defaults already exist; this map matches the exact class,
        // so subclasses of HostHolder are not covered.
        this.representers.put(HostHolder.class, (Represent) o -> {
        	HostHolder h = (HostHolder) o;
            return this.represent(h.value);
        });
    }

}
