// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.event;

public interface Listener {
}
