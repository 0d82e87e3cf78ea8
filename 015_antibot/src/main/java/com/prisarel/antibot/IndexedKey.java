/*
 * Immutable pairing of a key with an int index, exposed through generated getters.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IndexedKey implements Indexable {
    private final KeyMaterial key;
    private final int index;
}
