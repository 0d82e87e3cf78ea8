package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface VerificationListener {
   @Nullable
   BotChatResult find(BotSession session, String message, boolean populate);

   void remove(BotSession session);

   void add(BotSession session);

   void setState(BotSession session, String name, int state);
}
