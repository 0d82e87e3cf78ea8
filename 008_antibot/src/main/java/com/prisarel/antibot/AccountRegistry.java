/*
 * Declares lookups of PlayerSender records by object, name or handler, plus connection entries and
 * settings.
 */
package com.prisarel.antibot;

import java.util.Collection;

public interface AccountRegistry extends Supplier2 {
   ConnectionEntry[] getEntries();

   PlayerSender find(Object object);

   TabCompleteSupport findBy(AbstractCheck<?> commandHandler);

   Collection<PlayerSender> getAll();

   StringHandler getSettings();

   boolean hasName(String string);

   PlayerSender getByName(String string);
}
