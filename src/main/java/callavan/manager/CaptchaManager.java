/*
 * Holds, per player UUID, a pending four-digit captcha code and the password waiting to be
 * registered. startCaptcha fills both maps and sends the code. verifyCaptcha clears both entries
 * on a match and passes the stored password to the plugin to finish registration. clearPending
 * drops them without registering.
 */
package callavan.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import callavan.xLogin;

public class CaptchaManager {
    private final xLogin plugin;
    private final Map<UUID, String> pending = new HashMap<>();
    private final Map<UUID, String> passwords = new HashMap<>();

    public CaptchaManager(xLogin plugin) {
        this.plugin = plugin;
    }

    public void startCaptcha(Player player, String password) {
        // Math.random()*9000 casts to 0..8999, and adding 1000 gives 1000..9999, so the code is
        // always four digits. A repeat call overwrites the earlier code and password.
        String code = String.valueOf((int)(Math.random() * 9000) + 1000);
        pending.put(player.getUniqueId(), code);
        passwords.put(player.getUniqueId(), password);
        
        player.sendMessage(plugin.getMsg("commands.captcha.prompt").replace("{code}", code));
    }

    public boolean isPending(UUID uuid) {
        return pending.containsKey(uuid);
    }

    public void verifyCaptcha(Player player, String code) {
        UUID uuid = player.getUniqueId();
        // A wrong or missing code only sends the fail message and keeps the entry, so the player
        // can retry.
        if (pending.containsKey(uuid) && pending.get(uuid).equals(code)) {
            String pass = passwords.get(uuid);
            pending.remove(uuid);
            passwords.remove(uuid);
            plugin.completeRegistration(player, pass);
        } else {
            player.sendMessage(plugin.getMsg("commands.captcha.fail"));
        }
    }

    public void clearPending(UUID uuid) {
        pending.remove(uuid);
        passwords.remove(uuid);
    }
}
