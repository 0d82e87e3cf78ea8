/*
 * Bundles three final references, assigned only through the package-private constructor Lombok
 * generates.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Binding {

    final ConfigAccessor context;
    final BotProfile2 handler;
    final Object target;
}
