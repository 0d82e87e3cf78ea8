/*
 * Contract for judging a connection. The exemption and bot tests return booleans, while the three
 * check overloads each return a different result type. Only the name-based overload is marked as
 * possibly returning null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerChecker {

    boolean isExempt(ConnectionHandle handle);

    boolean isBot(ConnectionHandle handle);

    BindKind check(ConnectionHandle handle);

    LinkKind check(ConnectionHandle handle, int onlineCount, String checkerName,
                   int lastModifyDate, Options options);

    @Nullable CountedValue check(ConnectionHandle handle, String lowerName);
}
