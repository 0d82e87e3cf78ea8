package com.prisarel.antibot;

import lombok.Generated;

public class DefaultHandler implements ConnectionCheck {
    @Generated
    public DefaultHandler() {
    }
}
