// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore.bukkit.enums;

public enum BukkitSoftware {
    BUKKIT(false),
    SPIGOT(false, "org.spigotmc.SpigotConfig"),
    PAPER(false, "com.destroystokyo.paper.PaperConfig", "io.papermc.paper.configuration.Configuration"),
    FOLIA(false, "io.papermc.paper.threadedregions.RegionizedServer"),
    MOHIST(true, "com.mohistmc.MohistMC"),
    MAGMA(true, "org.magmafoundation.magma.Magma"),
    CATSERVER(true, "catserver.server.CatServer"),
    ARCLIGHT(true, "io.izzel.arclight.common.ArclightMain");

    private static BukkitSoftware software;

    private final boolean hybrid;
    private final String[] markerClasses;

    BukkitSoftware(boolean hybrid, String... markerClasses) {
        this.hybrid = hybrid;
        this.markerClasses = markerClasses;
    }

    public boolean isHybrid() {
        return hybrid;
    }

    /** The running server's software: the last constant whose marker class is present, else BUKKIT. */
    public static synchronized BukkitSoftware getSoftware() {
        if (software == null) {
            software = BUKKIT;
            for (BukkitSoftware candidate : values())
                for (String marker : candidate.markerClasses)
                    if (present(marker))
                        software = candidate;
        }
        return software;
    }

    private static boolean present(String name) {
        try {
            Class.forName(name, false, BukkitSoftware.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
