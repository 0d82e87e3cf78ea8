/*
 * Makes the YAML representer write each ValueHolder2 as the value it wraps, and holds the
 * ConfigCache passed in at construction.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter extends Representer {

    final ConfigCache settings;

    CustomRepresenter(ConfigCache settings, DumperOptions dumperOptions) {
        super(dumperOptions);
        this.settings = settings;
        // Maps ValueHolder2 to a lambda that represents its value field by the usual rules instead
        // of the holder.
        representers.put(ValueHolder2.class, (Represent) o -> represent(((ValueHolder2) o).value));
    }

}
