/*
 * Lambda target given an input stream, status code and output stream; may throw.
 */
package com.prisarel.antibot;

import java.io.InputStream;
import java.io.OutputStream;

@FunctionalInterface
public interface Callback4 {
	
    void handle(InputStream is, int statusCode, OutputStream os) throws Exception;
}
