/*
 * Declares PlayerSender callbacks: open with text and an int, close, tick, and a session lookup
 * that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionHandler3 {
   public void onOpen(PlayerSender sender, String text, int value);

   public void onClose(PlayerSender sender);

   public void onTick(PlayerSender sender);

   @Nullable
   public MessageHolder findSession(PlayerSender sender, String text, boolean flag);
}
