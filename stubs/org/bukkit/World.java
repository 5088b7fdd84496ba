// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit;

public class World {
    public static final World WORLD = new World("world");
    private final String name;
    private World(String name) { this.name = name; }
    public String getName() { return name; }
}
