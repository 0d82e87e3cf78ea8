/*
 * Declares no methods, so implementing it only adds the type.
 */
package com.prisarel.antibot;

public interface TransportMarker {
}
