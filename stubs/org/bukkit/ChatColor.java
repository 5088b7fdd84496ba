// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char alt, String text) {
        // Unlike Bukkit, the code letter after the mark is not lowercased.
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(alt)) + "(?=[0-9a-fA-Fk-oK-OrRxX])", "\u00a7");
    }
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""); }
}
