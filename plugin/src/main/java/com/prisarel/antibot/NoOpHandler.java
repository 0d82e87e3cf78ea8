/*
 * ResultValue implementation that declares nothing and relies on the interface's defaults.
 */
package com.prisarel.antibot;

public class NoOpHandler implements ResultValue {}
