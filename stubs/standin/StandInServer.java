// Stand-in for the Minecraft server that loads xLogin (shared/HOST.md): not a Minecraft server, only
// the host that the plugin's calls need. It serves as Bukkit's plugin manager, scheduler, messenger
// and spigot() too.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    static {
        // With one common-pool thread CompletableFuture would not use the pool that settle() waits on.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
    }

    public static volatile StandInServer current;

    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final Set<String> ops = ConcurrentHashMap.newKeySet();
    public final Set<String> channels = ConcurrentHashMap.newKeySet();
    public final Map<String, Command> commands = new HashMap<>();
    public final JavaPlugin plugin;
    private final String pluginName;
    private final File folder;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> shown = new ConcurrentHashMap<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final AtomicInteger pending = new AtomicInteger();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { show("Console", message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    private record Handler(Listener listener, Method method, EventPriority priority) {}

    /** Loads the plugin that plugin.yml names, with the data folder plugins/<name>, and enables it. */
    @SuppressWarnings("unchecked")
    public StandInServer(File folder) throws Exception {
        this.folder = folder;
        current = this;
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        // Aliases from plugin.yml are not registered, so only the listed names dispatch.
        for (String name : ((Map<String, Object>) yml.get("commands")).keySet()) commands.put(name, new Command(name));
        pluginName = (String) yml.get("name");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(pluginName, new File(folder, "plugins/" + pluginName));
        onMain(plugin::onEnable);
    }

    public void stop() {
        onMain(plugin::onDisable);
        main.shutdownNow();
        async.shutdownNow();
    }

    /** One console line (shared/HOST.md); returns once the work it started has finished. */
    public void type(String line) {
        String[] w = line.trim().split("\\s+");
        Matcher said = Pattern.compile("(\\S+): (.*)").matcher(line.trim());
        try {
            if (w[0].equals("join")) join(w[1], w.length > 2 ? w[2] : "127.0.0.1", w.length > 3 ? UUID.fromString(w[3])
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8)));
            else onMain(() -> {
                Player p = players.get(w[0].toLowerCase());
                // Chat typed here is handled on the main thread, so AsyncPlayerChatEvent handlers
                // run synchronously, unlike a real player's chat on Bukkit.
                if (said.matches() && players.containsKey(said.group(1).toLowerCase())) players.get(said.group(1).toLowerCase()).chat(said.group(2));
                else if (w[0].equals("op") && w.length > 1) ops.add(w[1].toLowerCase());
                else if (p != null && w.length > 1 && w[1].equals("quit")) quit(p);
                else if (p != null && w.length > 4 && w[1].equals("move"))
                    p.move(new Location(World.WORLD, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0));
                else if (p != null && w.length > 1) p.act(w[1], w.length > 2 ? Integer.parseInt(w[2]) : -1);
                else dispatch(console, line);
            });
        } catch (Exception e) { show("Console", "Error: " + e); }
    }

    /** Pre-login off the main thread (this input thread), then the join on it. */
    private void join(String name, String ip, UUID uuid) throws Exception {
        AsyncPlayerPreLoginEvent pre = call(new AsyncPlayerPreLoginEvent(name, uuid));
        if (pre.isCancelled()) { show(name, "kicked: " + pre.getKickMessage()); return; }
        // No PlayerLoginEvent is fired between pre-login and join, unlike Bukkit.
        Player player = new Player(name, uuid, ip);
        // A second join with an online name replaces the entry with no quit event for the first,
        // where Bukkit kicks the older connection.
        onMain(() -> { players.put(name.toLowerCase(), player); call(new PlayerJoinEvent(player)); });
    }

    public void quit(Player player) {
        call(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] w = commandLine.trim().split("\\s+");
        // Unlike Bukkit, a command's plugin.yml permission is not checked, and when the executor
        // returns false no usage text is sent.
        Command command = commands.get(w[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /** Prints what a person would see, colour codes stripped, and keeps it for tests. */
    public void show(String who, String text) {
        String plain = ChatColor.stripColor(text);
        System.out.println("[" + who + "] " + plain);
        seen(who).add(plain);
    }

    public List<String> seen(String who) { return shown.computeIfAbsent(who, k -> new CopyOnWriteArrayList<>()); }

    // Plugin manager: every handler of an event's type, LOWEST first, cancelled or not.

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found; Bukkit also registers the listener class's own non-public
        // handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null) handlers.add(new Handler(listener, m, h.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public <T extends Event> T call(T event) {
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) try { h.method().invoke(h.listener(), event); }
            catch (Exception e) { e.printStackTrace(); }
        }
        return event;
    }

    public JavaPlugin getPlugin(String name) { return name.equalsIgnoreCase(pluginName) ? plugin : null; }

    // Scheduler: one main thread, 1 tick = 50 ms, and a pool for asynchronous tasks.

    public void runTask(JavaPlugin plugin, Runnable task) { main.execute(counted(task)); }
    public void runTaskLater(JavaPlugin plugin, Runnable task, long ticks) { main.schedule(counted(task), ticks * 50, TimeUnit.MILLISECONDS); }
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { async.execute(counted(task)); }

    private Runnable counted(Runnable task) {
        pending.incrementAndGet();
        return () -> {
            try { task.run(); } catch (Throwable t) { t.printStackTrace(); } finally { pending.decrementAndGet(); }
        };
    }

    /** Runs the work on the main thread and waits until everything it started has finished. */
    private void onMain(Runnable work) {
        runTask(plugin, work);
        try {
            do Thread.sleep(2);
            while (pending.get() > 0 | !ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES) | pending.get() > 0);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // Messenger and spigot().

    public StandInServer getMessenger() { return this; }
    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) { channels.add(channel); }
    public YamlConfiguration getConfig() { return YamlConfiguration.loadConfiguration(new File(folder, "spigot.yml")); }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) server.type(line);
        server.stop();
    }
}
