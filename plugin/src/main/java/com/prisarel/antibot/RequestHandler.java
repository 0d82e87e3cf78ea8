/*
 * Single-method interface mapping a RequestContext and a query to a StringVault, so a lambda can
 * implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler {

    StringVault doRequest(RequestContext request, String query);
}
