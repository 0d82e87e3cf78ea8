/*
 * Public marker interface declaring no methods.
 */
package com.prisarel.antibot;

public interface SessionMarker2 {
}
