/*
 * Package-private class with no members.
 */
package com.prisarel.antibot;

class ReservedStub {

}
