// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    void cancel();
}
