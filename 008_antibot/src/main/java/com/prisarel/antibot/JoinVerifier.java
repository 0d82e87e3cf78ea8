/*
 * Checks a channel session against join rules. It reports blocked or verified status, looks up a
 * session by address (the result may be null), fetches a profile, and runs a join check from
 * header size, sender IP, connection count and profile.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface JoinVerifier {

	boolean isBlocked(ChannelSession2 verifier);

	boolean isVerified(ChannelSession2 verifier);

	@Nullable
	Marker9 findSession(ChannelSession2 verifier, String address);

	ClientState getProfile(ChannelSession2 verifier);

	ConnectionState2 checkJoin(ChannelSession2 verifier, int maxHeaderSize, String senderIp, int currentConnections, ConnectionInfo3 profile);

}
