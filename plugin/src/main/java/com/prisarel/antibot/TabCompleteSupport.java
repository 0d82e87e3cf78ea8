/*
 * Declares enable and disable callbacks that every implementer must supply.
 */
package com.prisarel.antibot;

public interface TabCompleteSupport {

   void onEnable();

   void onDisable();

}
