/*
 * Declares no methods, so implementing it only adds a type that can be checked.
 */
package com.prisarel.antibot;

public interface ServiceMarker {
}
