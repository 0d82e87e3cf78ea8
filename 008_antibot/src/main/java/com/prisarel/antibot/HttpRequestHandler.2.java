/*
 * Single-method handler that maps a request context and path to a StringVault, so a lambda can
 * implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface HttpRequestHandler {

    StringVault doRequest(RequestContext context, String path);

}
