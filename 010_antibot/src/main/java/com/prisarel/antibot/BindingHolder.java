package com.prisarel.antibot;

import lombok.Generated;

public class BindingHolder {
    final ConfigReader owner;
    final Object target;
    final NamedCode binding;

    @Generated
    BindingHolder(ConfigReader configReader, NamedCode namedCode, Object object) {
        this.owner = configReader;
        this.binding = namedCode;
        this.target = object;
    }
}
