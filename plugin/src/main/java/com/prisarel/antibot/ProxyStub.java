/*
 * An empty ResultValue implementation with only a no-argument constructor.
 */
package com.prisarel.antibot;

public class ProxyStub implements ResultValue {

    public ProxyStub() {
    }
}
