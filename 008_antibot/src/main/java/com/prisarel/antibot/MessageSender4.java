package com.prisarel.antibot;

public interface MessageSender4 extends Supplier2 {

    String getSource();

    /**
     * Returns PLAYER only for PlayerSender instances; all others get OTHER.
     */
    default ConnectionType getType() {
        return this instanceof PlayerSender ? ConnectionType.PLAYER : ConnectionType.OTHER;
    }

    void sendMessage(String msg);

}
