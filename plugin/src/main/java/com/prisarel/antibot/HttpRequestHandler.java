/*
 * A single-method callback that turns a request context and an operation key into a StringVault
 * result.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface HttpRequestHandler {
    StringVault doRequest(RequestContext requestBuilder, String operationKey);
}
