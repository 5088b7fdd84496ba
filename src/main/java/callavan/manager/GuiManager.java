/*
 * Shows the stored players as a paged 54-slot chest of heads. openPlayerList requests the total
 * count and one page of rows from storage, then joins the two futures with thenAcceptBoth. The
 * inventory is built in a task scheduled back onto the server's main thread. Heads fill the top 45
 * slots, and the bottom row is filler glass with arrow buttons at slots 45 and 53 when a previous
 * or next page exists.
 */
package callavan.manager;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import callavan.xLogin;

public class GuiManager {
    private final xLogin plugin;

    public GuiManager(xLogin plugin) {
        this.plugin = plugin;
    }

    public void openPlayerList(Player player, int page) {
        int pageSize = 45;
        // Page numbers start at zero: page 2 gives offset 90, requesting rows 90 to 134.
        int offset = page * pageSize;

        plugin.getStorage().getTotalPlayerCount().thenAcceptBoth(
            plugin.getStorage().getPlayerList(offset, pageSize),
            (totalPlayers, players) -> {
                // The joined callback runs on whichever thread completed the futures, so the
                // inventory and player calls are moved onto the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Inventory gui = Bukkit.createInventory(null, 54, "Jugadores (Pag " + (page + 1) + ")");
                    
                    // Rows go into slots 0 onward; requesting 45 rows keeps them above the bottom
                    // row.
                    for (int i = 0; i < players.size(); i++) {
                        Map<String, String> data = players.get(i);
                        ItemStack head = getPlayerHead(data.get("username"));
                        gui.setItem(i, head);
                    }

                    // Fila de relleno (45, 46, 47, 48, 49, 50, 51, 52, 53)
                    ItemStack glass = getUniversalGlass();
                    for (int i = 45; i < 54; i++) {
                        gui.setItem(i, glass);
                    }

                    // Navegación
                    if (page > 0) {
                        // This is set after the filler loop, so the arrow overwrites the glass in
                        // that slot.
                        gui.setItem(45, createButton(Material.ARROW, ChatColor.YELLOW + "Página Anterior"));
                    }
                    // With 100 players, page 1 has offset 45 and 90 < 100, so Next is shown; on
                    // page 2, 135 is not < 100, so it is not.
                    if (offset + pageSize < totalPlayers.intValue()) {
                        gui.setItem(53, createButton(Material.ARROW, ChatColor.YELLOW + "Siguiente Página"));
                    }

                    player.openInventory(gui);
                });
            }
        );
    }

    private ItemStack getPlayerHead(String name) {
        // The older material name is tried first, then the newer one; damage value 3 selects the
        // player skull variant of the older item.
        Material type = Material.getMaterial("SKULL_ITEM");
        if (type == null) type = Material.getMaterial("PLAYER_HEAD");

        ItemStack item = new ItemStack(type != null ? type : Material.DIRT, 1, (short) 3);
        
        // The DIRT fallback has no skull meta, so it is returned without a name or owner.
        if (item.getType() != Material.DIRT) {
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta != null) {
                meta.setOwner(name);
                meta.setDisplayName(ChatColor.AQUA + name);
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    private ItemStack getUniversalGlass() {
        Material mat = Material.getMaterial("STAINED_GLASS_PANE");
        if (mat == null) mat = Material.getMaterial("GRAY_STAINED_GLASS_PANE");
        // Damage 7 picks the gray colour on the older stained glass pane.
        return new ItemStack(mat != null ? mat : Material.GLASS, 1, (short) 7);
    }

    private ItemStack createButton(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
}
