/*
 * Empty public interface with no methods or constants.
 */
package com.prisarel.antibot;

public interface BotCheckable {
}
