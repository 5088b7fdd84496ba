// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

public abstract class JavaPlugin {
    private File dataFolder;
    private FileConfiguration config;
    private Logger logger;

    /** The host gives the plugin its name and data folder before onEnable. */
    public void init(String name, File dataFolder) {
        this.dataFolder = dataFolder;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { StandInServer.current.show(name, record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public StandInServer getServer() { return StandInServer.current; }
    public Command getCommand(String name) { return StandInServer.current.commands.get(name); }

    public void saveResource(String path, boolean replace) {
        File file = new File(dataFolder, path);
        // Bukkit logs a warning when the file exists and replace is false; here it returns
        // silently.
        if (file.exists() && !replace) return;
        file.getParentFile().mkdirs();
        // Bukkit logs an I/O failure here; this throws IllegalStateException instead.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("No está en el plugin: " + path);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }
    /**
     * Bukkit also loads the jar's config.yml as defaults; none are set here.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); } catch (java.io.IOException e) { logger.severe("No se pudo guardar config.yml: " + e.getMessage()); }
    }
}
