/*
 * Single-method callback, usable as a lambda, mapping an AddressParserFactory and a label to an
 * EncryptedText2.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler {
    EncryptedText2 doRequest(AddressParserFactory address, String label);
}
