package callavan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts xLogin in the host stand-in on a fresh server folder, as a server would. */
abstract class HostTest {
    @TempDir File dir;
    StandInServer server;

    /** Files a test writes into the server folder before the start. */
    void prepare() throws Exception {}

    @BeforeEach void start() throws Exception { prepare(); server = new StandInServer(dir); }
    @AfterEach void stop() { server.stop(); }

    void type(String... lines) { for (String line : lines) server.type(line); }
    List<String> seen(String who) { return server.seen(who); }
    String last(String who) { List<String> s = seen(who); return s.isEmpty() ? "" : s.get(s.size() - 1); }
    boolean saw(String who, String text) { return seen(who).stream().anyMatch(line -> line.contains(text)); }
    FileConfiguration config() { return ((xLogin) server.plugin).getConfig(); }
    File data(String path) { return new File(dir, "plugins/xLogin/" + path); }
    String log() throws Exception { return Files.readString(data("logs/xlogin.log").toPath()); }

    /** Joins, registers and answers the captcha: the player ends logged in. */
    void register(String name, String password) {
        type("join " + name, name + ": /register " + password + " " + password);
        type(name + ": /captcha " + code(name));
    }

    String code(String who) {
        Matcher m = Pattern.compile("captcha (\\d{4}) ").matcher(last(who));
        assertTrue(m.find(), last(who));
        return m.group(1);
    }

    /** Runs SQL on the plugin's database; a query gives its first column of the first row, or null. */
    String sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + data("database").getAbsolutePath() + "/data;MODE=MySQL")) {
            Statement st = c.createStatement();
            if (!st.execute(statement)) return null;
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
