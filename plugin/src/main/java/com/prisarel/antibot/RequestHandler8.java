/*
 * A functional interface, so a lambda mapping a request context and an input string to a
 * StringVault can implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler8 {
    StringVault doRequest(RequestContext context, String input);
}
