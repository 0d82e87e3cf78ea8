/*
 * Interface extending Supplier2 that holds a current token, lets it be replaced, and checks
 * whether a given token is contained.
 */
package com.prisarel.antibot;

public interface TokenStore extends Supplier2 {

    boolean contains(String token);

    String getToken();

    void setToken(String token);

}
