// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import standin.StandInServer;

/** The server, its plugin manager, scheduler and spigot() are all the one StandInServer. */
public final class Bukkit {
    public static StandInServer getPluginManager() { return StandInServer.current; }
    public static StandInServer getScheduler() { return StandInServer.current; }
    public static StandInServer spigot() { return StandInServer.current; }
    public static World getWorld(String name) { return World.WORLD.getName().equals(name) ? World.WORLD : null; }
    public static Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }

    /** An exact name first, else the first online name that starts with it. */
    public static Player getPlayer(String name) {
        Player exact = StandInServer.current.players.get(name.toLowerCase());
        if (exact != null) return exact;
        for (Player p : StandInServer.current.players.values()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }
}
