/*
 * Single-method hook performing a request for a URL and returning a StringVault.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler5 {
    StringVault doRequest(RequestContext requestContext, String url);
}
