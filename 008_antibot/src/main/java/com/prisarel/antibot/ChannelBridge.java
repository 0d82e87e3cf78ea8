/*
 * Channel contract over Supplier2: permission checks, handler registration, sending, opening and
 * lookups.
 */
package com.prisarel.antibot;

public interface ChannelBridge extends Supplier2 {

    boolean isAllowed(String channel);

    TabCompleteSupport register(AbstractCheck<?> commandHandler);

    PlayerSender send(Object object);

    StringHandler open();

    PlayerSender lookup(String s);

}
