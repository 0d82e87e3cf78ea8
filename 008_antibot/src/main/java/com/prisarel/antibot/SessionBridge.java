/*
 * Extends StringVault with a per-instance player name and a shared static BotMode.
 */
package com.prisarel.antibot;

public class SessionBridge
extends StringVault {
   private String playerName;
   private static BotMode session;
}
