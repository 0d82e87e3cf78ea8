package com.prisarel.antibot;

import lombok.Generated;

public class Bucket {

    final ConfigReader reader;
    final ServerEntry entry;
    final Object value;

    @Generated
    Bucket(ConfigReader reader, ServerEntry entry, Object value) {
        this.reader = reader;
        this.entry = entry;
        this.value = value;
    }
}
