package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The constructor is package-private, and the fields are final and visible only within the
 * package.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class BootstrapRegistration {

    final DataReader reader;
    final ThrottleEntry entry;
    final Object value;

}
