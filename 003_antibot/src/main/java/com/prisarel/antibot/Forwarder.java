package com.prisarel.antibot;

public interface Forwarder {
    public CallSiteStrings getCore();

    default public void forwardInt(int n) {
        this.getCore().setBufferMode(n);
    }

    default public void forward(ObfuscatedDelegate obfuscatedDelegate) {
        this.getCore().setAuthenticator(obfuscatedDelegate);
    }
}
