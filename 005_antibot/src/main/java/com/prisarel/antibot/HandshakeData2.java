/*
 * Immutable holder for a title, a message and an optional hint, set only through its all-arguments
 * constructor.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class HandshakeData2 {

    final String title;
    final String message;
    final @Nullable String hint;

}
