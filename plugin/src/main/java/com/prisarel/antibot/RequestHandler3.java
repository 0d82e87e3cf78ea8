/*
 * A function that takes a request context and an input string and returns a StringVault.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler3 {

    StringVault doRequest(RequestContext context, String input);
}
