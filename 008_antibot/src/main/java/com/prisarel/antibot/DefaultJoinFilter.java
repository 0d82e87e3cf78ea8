/*
 * Empty public class implementing Component, declaring no members of its own.
 */
package com.prisarel.antibot;

public class DefaultJoinFilter implements Component {
}
