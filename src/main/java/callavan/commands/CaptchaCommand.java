/*
 * Passes a player's captcha answer to CaptchaManager.verifyCaptcha: the first argument is the
 * answer, or an empty string when there is none. Senders that are not players are ignored.
 */
package callavan.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import callavan.manager.CaptchaManager;

public class CaptchaCommand implements CommandExecutor {

    private final CaptchaManager captchaManager;

    public CaptchaCommand(CaptchaManager captchaManager) {
        this.captchaManager = captchaManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) captchaManager.verifyCaptcha(player, args.length > 0 ? args[0] : "");
        // Returning true means Bukkit never prints the command's usage text, even for console
        // senders or a missing answer.
        return true;
    }
}
