package com.prisarel.antibot;

public interface AddressResult {}
