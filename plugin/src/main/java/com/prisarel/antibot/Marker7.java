/*
 * Public interface that declares no members.
 */
package com.prisarel.antibot;

public interface Marker7 {
}
