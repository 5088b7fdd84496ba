/*
 * Declares the persistence contract for player accounts and per-IP records: every read returns a
 * CompletableFuture, while saves, deletes, connect and close return nothing, and player lists are
 * read one page at a time.
 */
package callavan.dbs;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

import callavan.xLogin;

public interface Storage {
    void connect();
    void close();
    CompletableFuture<xLogin.UserData> loadPlayerData(UUID uuid);
    void savePlayerData(Player player, xLogin.UserData userData);
    CompletableFuture<xLogin.IpData> loadIpData(String ip);
    void saveIpData(String ip, xLogin.IpData ipData);
    CompletableFuture<List<Map<String, String>>> getPlayerList(int page, int pageSize);
    CompletableFuture<Integer> getTotalPlayerCount();
    void deletePlayerData(UUID uuid);
}
