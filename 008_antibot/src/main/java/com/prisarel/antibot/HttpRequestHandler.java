package com.prisarel.antibot;

@FunctionalInterface
public interface HttpRequestHandler {
    StringVault doRequest(JsonRequestBuilder requestBuilder, String operationKey);
}
