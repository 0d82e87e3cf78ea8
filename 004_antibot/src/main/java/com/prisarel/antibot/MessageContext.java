package com.prisarel.antibot;

import lombok.Generated;

public class MessageContext {

    final ValueAccessor handler;
    final APIController sessionHandler;
    final Object packet;

    @Generated
    MessageContext(ValueAccessor handler, APIController sessionHandler, Object packet) {
        this.handler = handler;
        this.sessionHandler = sessionHandler;
        this.packet = packet;
    }
}
