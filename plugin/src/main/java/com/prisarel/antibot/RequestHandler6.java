/*
 * Single-method callback type that takes a request context and a URL and returns a StringVault.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler6 {

    StringVault doRequest(RequestContext json, String url);

}
