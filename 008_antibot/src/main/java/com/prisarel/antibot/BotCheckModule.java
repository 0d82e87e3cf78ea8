/*
 * Marker interface that gives MessageHandler implementations a bot-check type.
 */
package com.prisarel.antibot;

public interface BotCheckModule extends MessageHandler {
}
