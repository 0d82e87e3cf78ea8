/*
 * Any implementer can send one or more messages in order by casting itself to MessageWriter.
 * getKind reports PLAYER only when the implementer is also a PlayerSender.
 */
package com.prisarel.antibot;

public interface Messageable extends Supplier2 {
   default void sendMessages(String message, String... messages) {
      ((MessageWriter) this).write(message);
      String[] all = messages;
      int count = messages.length;

      for (int index = 0; index < count; index++) {
         String otherMessage = all[index];
         ((MessageWriter) this).write(otherMessage);
      }
   }

   String getName();

   default ConnectionType getKind() {
      return this instanceof PlayerSender ? ConnectionType.PLAYER : ConnectionType.OTHER;
   }
}
