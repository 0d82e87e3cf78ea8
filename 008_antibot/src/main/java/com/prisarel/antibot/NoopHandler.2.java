/*
 * Implements PluginListener2 without adding any members.
 */
package com.prisarel.antibot;

public class NoopHandler implements PluginListener2 {

}
