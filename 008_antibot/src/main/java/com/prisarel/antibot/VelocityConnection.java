/*
 * Implements VelocityListener3 and holds an AntibotVelocity reference in a package-private field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotVelocity;

public class VelocityConnection implements VelocityListener3 {

  AntibotVelocity velocity;

}
