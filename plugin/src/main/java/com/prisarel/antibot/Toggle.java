/*
 * Immutable holder of one boolean flag, fixed at construction.
 */
package com.prisarel.antibot;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Toggle {

    // Package-private so same-package code such as ToggleAccess can read it directly.
    final boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
