package com.prisarel.antibot;

import lombok.Generated;

public class ConfigNode {

    final SettingsReader reader;
    final NameEntry entry;
    final Object value;

    @Generated
    ConfigNode(SettingsReader reader, NameEntry entry, Object value) {
        this.reader = reader;
        this.entry = entry;
        this.value = value;
    }
}
