/*
 * Functional interface that maps a RequestContext and a key string to a StringVault, so a lambda
 * can implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestDispatcher {
    StringVault doRequest(RequestContext context, String key);
}
