// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    private final String name;
    private PotionEffectType(String name) { this.name = name; }
    public String getName() { return name; }
}
