/*
 * Empty class whose only role is implementing Marker9; no members.
 */
package com.prisarel.antibot;

public class DefaultAntiBotHandler implements Marker9 {

}
