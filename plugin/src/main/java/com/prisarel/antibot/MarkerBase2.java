/*
 * Marker interface that declares no members at all.
 */
package com.prisarel.antibot;

public interface MarkerBase2 {

}
