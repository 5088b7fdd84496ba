// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.inventory.meta;

public class SkullMeta extends ItemMeta {
    private String owner;
    public void setOwner(String owner) { this.owner = owner; }
}
