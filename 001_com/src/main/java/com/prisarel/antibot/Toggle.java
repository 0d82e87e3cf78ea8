/*
 * Immutable on/off flag, fixed when constructed and read through isEnabled.
 */
package com.prisarel.antibot;

public class Toggle {

    final boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
