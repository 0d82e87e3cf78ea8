package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface PlayerHandle
extends ClientInfo {
    void sendText(String text);

    void addEntry(String firstText, String secondText, int alertType, int loginState, int level);

    @Override
    default public void writeLine(String message) {
        this.sendObject(message);
    }

    public void send(CheckModule<?> module, SendMode mode, Object payload, byte[] data);

    @Override
    public <T> T get3();

    public default InetSocketAddress requireAddress() {
        InetSocketAddress address = this.findAddress();
        if (address == null) {
            throw new IllegalArgumentException(EncodedStrings.decode("", (byte)95, 70) + this);
        }
        return address;
    }

    public UUID getUniqueId();

    public String getHost();

    public default String getHostAddress2() {
        return this.requireAddress().getAddress().getHostAddress();
    }

    @Nullable
    public InetSocketAddress findAddress();

    public void setTitle(String title);

    public CompletableFuture<Void> requestAddress(String input);

    public void flush();

    public void setPrefix(String prefix);

    public void setSuffix(String suffix);

    public void sendObject(Object message);

    public String getKey();

    public int getLimit();

    public PlayerHelper getOrigin();

    public boolean isReady();
}
