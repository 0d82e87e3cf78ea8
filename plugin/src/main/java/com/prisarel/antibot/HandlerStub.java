/*
 * Empty package-private class with no members; nothing in it runs.
 */
package com.prisarel.antibot;

class HandlerStub {}
