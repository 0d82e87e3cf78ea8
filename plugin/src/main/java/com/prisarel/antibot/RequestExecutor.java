/*
 * Single-method callback that turns a context and a string into a StringVault.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestExecutor {
  StringVault doRequest(RequestContext context, String value);
}
