/*
 * Empty public interface that declares no methods, usable as a marker type.
 */
package com.prisarel.antibot;

public interface ProtocolMarker {
}
