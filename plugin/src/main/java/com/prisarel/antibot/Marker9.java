/*
 * Declares no members; implementing it only adds this type to a class.
 */
package com.prisarel.antibot;

public interface Marker9 {}
