package com.prisarel.antibot;

/**
 * This compiles as a concrete class only while AddressResult declares no abstract methods.
 */
public class DescriptorImpl implements AddressResult {
}
