/*
 * ResultValue implementation with no members of its own.
 */
package com.prisarel.antibot;

public class DefaultSessionHandler implements ResultValue {
}
