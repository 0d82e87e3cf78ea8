/*
 * Single-method callback that performs a request for a URL using a RequestContext and returns a
 * StringVault, so it can be written as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler2 {
   StringVault doRequest(RequestContext builder, String url);
}
