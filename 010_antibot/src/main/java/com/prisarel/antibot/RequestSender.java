/*
 * Single-method contract turning request data and a path into a StringDecoder.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface RequestSender {
    StringDecoder doRequest(RequestData requestData, String path);
}
