/*
 * Single-method contract mapping a RequestContext and a String to a StringVault, so a lambda can
 * implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler7 {

    public StringVault doRequest(RequestContext jsonRequestBuilder, String string);
}
