// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.inventory.meta;

public class ItemMeta {
    private String displayName;
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
}
