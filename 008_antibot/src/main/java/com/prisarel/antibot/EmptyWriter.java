/*
 * ByteWriter that declares no members, so only the interface's defaults apply.
 */
package com.prisarel.antibot;

public class EmptyWriter implements ByteWriter {}
