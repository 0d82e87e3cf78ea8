package com.prisarel.antibot;

import java.util.Collection;

/**
 * Groups lookups of PlayerSender by object, by name, or all at once.
 */
public interface AccountRegistry extends StatusBase {
   ConnectionEntry[] getEntries();

   PlayerSender find(Object object);

   TabCompleteSupport findBy(AbstractCheck<?> commandHandler);

   Collection<PlayerSender> getAll();

   StringHandler getSettings();

   boolean hasName(String string);

   PlayerSender getByName(String string);
}
