package com.prisarel.antibot;

/**
 * Empty class that only takes on the Marker9 type, adding no members.
 */
public class SessionImpl implements Marker9 {
}
