package com.prisarel.antibot.cloud.exception;

public class BadPacketException extends RuntimeException {

    public BadPacketException(String message) {
        super(message);
    }
}
