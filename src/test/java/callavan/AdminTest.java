/*
 * Runs the /xlogin admin subcommands from the console and from an opped player, then checks the
 * replies, the database and the live config. A console command is typed with no speaker prefix. An
 * op must still register and log in before using the player-only subcommands.
 */
package callavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 18-25: /xlogin from the console and from an op. */
class AdminTest extends HostTest {
    /**
     * The reply most account subcommands give when the named player has no row.
     */
    String notFound(String name) { return "✘ No se encontró a " + name + " en la base de datos."; }

    @Test void helpReloadSupportConverterUnknownAndPermission() throws Exception {
        type("xlogin help");
        // Help prints nine lines, with the header first.
        assertEquals(9, seen("Console").size());
        assertEquals("--- xLogin ---", seen("Console").get(0));
        Path messages = data("messages/messages_es.yml").toPath();
        // Both files are edited on disk before reload, so the later checks show that reload reads
        // messages and config again.
        Files.writeString(messages, Files.readString(messages).replace("Configuración y mensajes recargados.", "Recargado."));
        Path config = data("config.yml").toPath();
        Files.writeString(config, Files.readString(config).replace("min: 6", "min: 8"));
        type("xlogin reload", "xlogin support", "xlogin converter", "xlogin nada");
        assertEquals(List.of("✔ Recargado.", "[xLogin] Únete a nuestro Discord para soporte: https://discord.gg/EXAMPLE",
                "[xLogin] El conversor universal (AuthMe/nLogin) estará disponible en la próxima actualización.", "Subcomando desconocido. Usa /xlogin help"),
                seen("Console").subList(9, 13));
        // getInt falls back to 0 for a missing key, so 8 proves the edited config.yml was loaded.
        assertEquals(8, config().getInt("passwords.size.min", 0));
        register("Steve", "secreto1");
        type("Steve: /xlogin help");
        assertEquals("No tienes permiso para hacer esto.", last("Steve"));
    }

    @Test void guiPagesThroughFortyFivePlayersAPage() throws Exception {
        // The 46 rows p100 to p145 sort in insertion order after Admin. Page one holds Admin and
        // p100 to p143 in slots 0-44, and page two holds p144 and p145.
        for (int i = 0; i < 46; i++) sql("INSERT INTO players (uuid, username) VALUES ('u" + i + "', 'p" + (100 + i) + "')");
        type("op Admin");
        register("Admin", "secreto1");
        type("Admin: /xlogin gui");
        String page1 = last("Admin");
        assertTrue(page1.startsWith("opened \"Jugadores (Pag 1)\": 0 PLAYER_HEAD Admin, 1 PLAYER_HEAD p100,"), page1);
        // Slots 45-53 form the navigation row: panes, with a next arrow in 53 because more names
        // follow.
        assertTrue(page1.contains("44 PLAYER_HEAD p143, 45 GRAY_STAINED_GLASS_PANE,") && page1.endsWith("52 GRAY_STAINED_GLASS_PANE, 53 ARROW Siguiente Página"), page1);
        type("Admin click 53");
        // Page two has a previous arrow in 45 and no next arrow, since the 47 names fit in two
        // pages of 45.
        assertEquals("opened \"Jugadores (Pag 2)\": 0 PLAYER_HEAD p144, 1 PLAYER_HEAD p145, 45 ARROW Página Anterior, 46 GRAY_STAINED_GLASS_PANE, "
                + "47 GRAY_STAINED_GLASS_PANE, 48 GRAY_STAINED_GLASS_PANE, 49 GRAY_STAINED_GLASS_PANE, 50 GRAY_STAINED_GLASS_PANE, "
                + "51 GRAY_STAINED_GLASS_PANE, 52 GRAY_STAINED_GLASS_PANE, 53 GRAY_STAINED_GLASS_PANE", last("Admin"));
        // Clicking the pane in 53 on the last page does nothing, and 45 rebuilds a page one
        // identical to the first.
        type("Admin click 53", "Admin click 45");
        assertEquals(page1, last("Admin"));
    }

    @Test void backupCopiesTheDatabase() {
        type("xlogin backup");
        assertEquals("✔ Backup completado exitosamente en la carpeta /backups.", last("Console"));
        // The copy is named data_backup_ plus a suffix and keeps the .mv.db extension.
        assertTrue(data("backups").list()[0].matches("data_backup_.*\\.mv\\.db"));
    }

    @Test void setSpawnThenSpawn() {
        type("op Admin");
        register("Admin", "secreto1");
        // spawn is refused until setspawn saves the player's position, and a later spawn teleports
        // back to that position.
        type("Admin: /xlogin spawn", "Admin move 3 65 -7", "Admin: /xlogin setspawn", "Admin move 0 64 0", "Admin: /xlogin spawn");
        assertEquals(List.of("El spawn de xLogin no está configurado.", "✔ Spawn de xLogin configurado en tu posición.",
                "teleported to world 3.0 65.0 -7.0", "✔ Teletransportado al spawn de xLogin."), seen("Admin").subList(seen("Admin").size() - 4, seen("Admin").size()));
        // setspawn writes its coordinates into the live config.
        assertEquals(-7.0, config().getDouble("spawn.z"));
    }

    @Test void forceLoginAndRegisterOnlinePlayers() throws Exception {
        // forcelogin finds the online Steve from the prefix Ste. Nadie is offline, and register
        // only works on an online player.
        type("join Steve", "xlogin forcelogin Ste", "xlogin forcelogin Nadie", "xlogin register Nadie clave123");
        assertTrue(saw("Steve", AccountTest.LOGGED_IN));
        assertEquals(List.of("✔ Has forzado el inicio de sesión de Steve.", "El jugador no está online.",
                "El jugador debe estar online para registrarlo mediante este comando."), seen("Console"));
        type("join Alex", "xlogin register Alex clave123");
        assertTrue(saw("Alex", "✔ Te has registrado correctamente."));
        assertEquals("Alex", sql("SELECT username FROM players"));
    }

    @Test void unbanRemovesOnlyABlockedIp() {
        config().set("security.blocked-ips", List.of("10.0.0.9", "10.0.0.8"));
        // unban needs an IP, removes a listed IP and leaves the other. clearip on an IP that is no
        // longer listed gets the not-blocked reply.
        type("xlogin unban", "xlogin unban 10.0.0.9", "xlogin clearip 10.0.0.9");
        assertEquals(List.of("Uso: /xlogin unban <ip>", "✔ La IP 10.0.0.9 ha sido desbloqueada.", "Esa IP no está bloqueada."), seen("Console"));
        assertEquals(List.of("10.0.0.8"), config().getStringList("security.blocked-ips"));
    }

    @Test void accountEditsAndTheirNotFoundReplies() throws Exception {
        register("Steve", "secreto1");
        sql("UPDATE players SET premium = TRUE");
        type("xlogin verify Steve");
        // verify starts with the profile header, UUID, IP and premium flag.
        assertEquals(List.of("----------------- Perfil de Steve -----------------", "UUID: " + sql("SELECT uuid FROM players"),
                "IP: 127.0.0.1", "Premium: Sí"), seen("Console").subList(0, 4));
        type("xlogin unpremium Steve", "xlogin changepass Steve nueva123", "Steve quit", "join Steve 127.0.0.2", "Steve: /login nueva123");
        // The boolean column is lower-cased before comparing, so the test does not depend on how
        // H2 capitalizes it.
        assertEquals("false", sql("SELECT premium FROM players").toLowerCase());
        assertTrue(saw("Steve", AccountTest.LOGGED_IN));
        // changeuuid accepts any string, here abc, and delacc still finds the account by name.
        type("xlogin changeuuid Steve abc", "xlogin delacc Steve");
        assertEquals(List.of("✔ Se ha quitado el estado premium a Steve.", "✔ Contraseña de Steve actualizada.",
                "✔ UUID de Steve actualizada a abc", "✔ Cuenta de Steve borrada."), seen("Console").subList(6, 10));
        assertNull(sql("SELECT uuid FROM players"));
        // With the row gone, verify gets its own wording and every other account subcommand gets
        // notFound.
        for (String sub : List.of("verify", "unpremium", "delacc", "unregister")) type("xlogin " + sub + " Steve");
        type("xlogin changepass Steve x", "xlogin changeuuid Steve x");
        assertEquals(List.of("✘ No se encontró información del jugador Steve", notFound("Steve"), notFound("Steve"), notFound("Steve"),
                notFound("Steve"), notFound("Steve")), seen("Console").subList(10, 16));
    }

    @Test void purgeDeletesOnlyOlderAccounts() throws Exception {
        register("Steve", "secreto1");
        register("Alex", "secreto1");
        // Rows 31 and 30 days old sit on each side of a purge of 30, so only Steve, the older one,
        // is removed.
        sql("UPDATE players SET last_login = DATEADD(DAY, -31, CURRENT_TIMESTAMP) WHERE username = 'Steve'");
        sql("UPDATE players SET last_login = DATEADD(DAY, -30, CURRENT_TIMESTAMP) WHERE username = 'Alex'");
        // A day count that is not a number is refused before anything is deleted.
        type("xlogin purge treinta", "xlogin purge 30");
        assertEquals(List.of("El número de días debe ser un valor numérico.", "✔ Purga completada. Se eliminaron 1 cuentas inactivas."), seen("Console"));
        assertEquals("Alex", sql("SELECT username FROM players"));
    }
}
