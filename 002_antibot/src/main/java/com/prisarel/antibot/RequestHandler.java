/*
 * Functional interface for one request: it takes a factory and an argument and yields a
 * StringDecryptor2.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestHandler {

    StringDecryptor2 doRequest(ArchiveWriterFactory factory, String argument);

}
