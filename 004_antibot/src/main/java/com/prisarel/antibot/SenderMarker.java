/*
 * A marker interface that adds no members to ValueAccessor.
 */
package com.prisarel.antibot;

public interface SenderMarker extends ValueAccessor {
}
