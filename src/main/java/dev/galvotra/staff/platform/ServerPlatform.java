package dev.galvotra.staff.platform;

/**
 * The kind of server the plugin runs on, told apart by classes each one ships. Only Folia splits
 * the world into regions with threads of their own, which PlatformScheduler must route work to.
 */
public enum ServerPlatform {

    /**
     * FOLIA is the only constant built with regionised true, so isRegionised is true for it alone.
     */
    FOLIA("Folia", true),
    PAPER("Paper", false),
    SPIGOT("Spigot", false),
    BUKKIT("Bukkit", false);

    private final String displayName;
    private final boolean regionised;

    ServerPlatform(String displayName, boolean regionised) {
        this.displayName = displayName;
        this.regionised = regionised;
    }

    /** Checked from the most specific server down, since Folia also ships Paper's classes and Paper Spigot's. */
    public static ServerPlatform detect() {
        if (present("io.papermc.paper.threadedregions.RegionizedServer")) {
            return FOLIA;
        }
        // Either config class marks Paper, so a server that ships only one of them is still told
        // apart from Spigot.
        if (present("com.destroystokyo.paper.PaperConfig")
                || present("io.papermc.paper.configuration.Configuration")) {
            return PAPER;
        }
        if (present("org.spigotmc.SpigotConfig")) {
            return SPIGOT;
        }
        return BUKKIT;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isRegionised() {
        return regionised;
    }

    private static boolean present(String className) {
        try {
            // Not initialised: only whether the server ships the class matters, not its side effects.
            Class.forName(className, false, ServerPlatform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
