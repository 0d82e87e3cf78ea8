/*
 * Holds one fixed enabled flag, set once through the generated constructor.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ToggleOption {

    @Getter
    final boolean enabled;
}
