/*
 * Builds a YAML representer that remembers its owning YamlThreadLocal and makes SerializableValue
 * objects be represented by a SettingsRepresenter.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class CustomRepresenter extends Representer {

    final YamlThreadLocal owner;

    CustomRepresenter(YamlThreadLocal owner, DumperOptions options) {
        super(options);
        this.owner = owner;
        // The entry is added after super(options), so the inherited map exists and the new
        // SettingsRepresenter can refer back to this representer.
        this.representers.put(SerializableValue.class, new SettingsRepresenter(this));
    }
}
