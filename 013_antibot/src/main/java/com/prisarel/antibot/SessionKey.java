package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface SessionKey extends MessageLogger {

	void disconnect();

	void kick(String reason);

	String getName2();

	UUID getUniqueId();

	CompletableFuture<Void> sendAsync(String message);

	void sendPluginMessage(PluginHost<?> plugin, ChannelMode mode, Object message, byte[] data);

	void sendActionBar(String message);

	void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

	void setLocale(String locale);

	int getProtocolVersion();

	PlayerProfile getProfile();

	void sendRaw(Object message);

	@Override
	default void send2(String string) {
		sendRaw(string);
	}

	void sendJson(String message);

	@Nullable
	InetSocketAddress getRemoteAddress();

	@Override
	<T> T getValue();

	default InetSocketAddress requireAddress() {
		InetSocketAddress address = getRemoteAddress();
		if (address == null) {
			throw new IllegalArgumentException(MessageCatalogT.decode("", (byte) 18, 65) + this);
		}

		return address;
	}

	boolean isOnline();

	String getDisplayName();

	default String getHostAddress2() {
		return requireAddress().getAddress().getHostAddress();
	}

}
