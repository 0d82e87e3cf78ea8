package com.prisarel.antibot;

/**
 * Adds no members of its own; every member comes from Resolver.
 */
public interface ProxyPluginApi extends Resolver {
}
