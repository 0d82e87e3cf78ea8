/*
 * Immutable pair of an owner and a count, with Lombok-generated getters and a public two-argument
 * constructor.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(
   access = AccessLevel.PUBLIC
)
public class ConnectionRecord implements PayloadMarker {
   private final ResultProvider owner;
   private final int count;
}
