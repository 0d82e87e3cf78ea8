/*
 * Empty marker interface; it declares no methods and extends nothing.
 */
package com.prisarel.antibot;

public interface SharedMarker {
}
