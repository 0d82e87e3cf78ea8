// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore;

import com.prisarel.antibot.lib.ncore.bukkit.enums.BukkitSoftware;
import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

public final class CoreLibrary {

    private CoreLibrary() {
    }

    /** Loads and initializes the library's classes ahead of their first use. */
    public static void preload() {
        for (Class<?> type : new Class<?>[]{BukkitSoftware.class, BukkitReflection.class}) {
            try {
                Class.forName(type.getName(), true, CoreLibrary.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
