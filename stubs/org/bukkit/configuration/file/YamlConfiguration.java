// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> map) { super(map); }

    /** An absent or unreadable file gives an empty configuration, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> map = null;
        if (file.isFile()) try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) { map = new Yaml().load(in); } catch (Exception ignored) {}
        return new YamlConfiguration(map != null ? map : new LinkedHashMap<>());
    }
}
