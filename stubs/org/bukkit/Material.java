// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit;

public enum Material {
    AIR, ARROW, DIRT, GLASS, GRAY_STAINED_GLASS_PANE, PLAYER_HEAD;

    public static Material getMaterial(String name) {
        try { return valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }
}
