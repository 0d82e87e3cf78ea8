/*
 * Holds a listener, codec and dispatcher as one immutable triple, built only within this package.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Binding {

    final ValueAccessor listener;
    final TaggedValue codec;
    final Object dispatcher;

}
