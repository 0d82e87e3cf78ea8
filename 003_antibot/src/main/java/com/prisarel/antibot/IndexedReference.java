/*
 * Pairs a ProtocolVersion owner with an int index, both set by Lombok's constructor.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IndexedReference {

    final ProtocolVersion owner;
    final int index;
}
