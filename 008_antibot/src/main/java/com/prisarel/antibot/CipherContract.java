package com.prisarel.antibot;

/**
 * Declares no members, so implementing it equals implementing MessageHandler.
 */
public interface CipherContract extends MessageHandler { }
