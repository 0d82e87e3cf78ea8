package com.prisarel.antibot;

public class InstanceHolder {

    private static NameResolver instance;

    /**
     * Registers the singleton instance of {@link NameResolver}.
     * <p>
     * This allows the object to be fetched later by using {@link #getInstance()}.
     *
     * @param val the {@link NameResolver} instance to register as the singleton instance
     */
    public static void setInstance(NameResolver val) {
        // The value is kept in ProxyHolder2.proxyInstance, which getInstance reads; a later call
        // replaces the previous instance.
        ProxyHolder2.proxyInstance = val;
    }

    public static NameResolver getInstance() {
        return ProxyHolder2.proxyInstance;
    }
}
