/*
 * Single-method callback that turns a request context and URL into a StringVault.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler4 {
    StringVault doRequest(RequestContext request, String url);
}
