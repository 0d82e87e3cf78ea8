// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore.bukkit.serializer.item;

public class ItemSerializer {

    protected ItemSerializer() {
    }

    public static ItemSerializer createSerializer() {
        return new ItemSerializer();
    }
}
