/*
 * Functional contract: given a status reporter and an address, produce an EncodedPayload.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface HttpRequester2 {

  EncodedPayload doRequest(StatusReporter statusReporter, String address);
}
