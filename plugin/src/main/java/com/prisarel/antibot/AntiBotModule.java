package com.prisarel.antibot;

/**
 * Has an empty body, so it contributes only the Marker9 type.
 */
public class AntiBotModule implements Marker9 {}
