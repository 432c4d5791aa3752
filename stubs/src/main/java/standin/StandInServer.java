// Stand-in server: loads the plug-in jars of ./plugins and plays the action lines of standard input.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Run from a server folder: java -cp 'stubs.jar:lib/*' standin.StandInServer [--folia]. It answers as
 * Paper 1.16.5 (as Folia with --folia), enables every jar of plugins/, then reads one action a line
 * from standard input until "stop" or the end, and prints what players, the console and the logs get.
 */
public final class StandInServer implements Server {

    /** The running server. */
    public static StandInServer current;

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    public final Scheduler scheduler;
    public final List<Player> online = new CopyOnWriteArrayList<>();
    /** Names of the players who joined during this run. */
    public final Map<UUID, String> names = new ConcurrentHashMap<>();
    /** Commands and aliases, lower case. */
    public final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml permission defaults: true, false, op or not op. */
    public final Map<String, String> permissionDefaults = new HashMap<>();
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    private final boolean folia;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    /** A player known only by id and (possibly null) name. */
    public record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** A plug-in's own class loader; its parent is the server's. */
    public static final class Loader extends URLClassLoader {
        public final PluginDescriptionFile description;
        public final File dataFolder;

        Loader(URL jar, ClassLoader parent, PluginDescriptionFile description) {
            super(new URL[] {jar}, parent);
            this.description = description;
            this.dataFolder = new File("plugins", description.getName());
        }
    }

    /** Names of players who ever joined in this server folder, "uuid name" a line, as a server remembers them. */
    private static final Path USER_CACHE = Path.of("usercache.txt");

    private StandInServer(boolean folia) throws IOException {
        this.folia = folia;
        this.scheduler = new Scheduler(folia);
        // Paper keeps these names as JSON in usercache.json; this text file has its own one-line
        // format instead.
        if (Files.exists(USER_CACHE)) {
            for (String line : Files.readAllLines(USER_CACHE)) names.put(UUID.fromString(line.split(" ")[0]), line.split(" ")[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        System.setOut(OUT);
        current = new StandInServer(Arrays.asList(args).contains("--folia"));
        current.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                current.act(line);
            } catch (RuntimeException e) {
                out("[server]", "cannot run \"" + line + "\": " + e);
            }
        }
        current.stop();
    }

    // ---- output

    /** Prints each line of text after the prefix, colour codes removed. */
    public static synchronized void out(String prefix, String text) {
        for (String line : String.valueOf(text).replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "").split("\n", -1)) {
            OUT.println(prefix.isEmpty() ? line : line.isEmpty() ? prefix : prefix + " " + line);
        }
    }

    /** A server log line "[server] LEVEL: message", then the exception's first line. */
    public static void log(Level level, String message, Throwable e) {
        out("[server] " + level.getName() + ":", message);
        if (e != null) out("[server] " + level.getName() + ":", e.toString());
    }

    /** A plug-in's logger: "[NAME] LEVEL: message", then the exception's first line. */
    public static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String prefix = "[" + name + "] " + r.getLevel().getName() + ":";
                out(prefix, new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) out(prefix, r.getThrown().toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** MATERIAL "display name" | lore line | lore line, on one line (a newline in a text shows as \\n). */
    public static String describe(ItemStack item) {
        StringBuilder b = new StringBuilder(item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta.getDisplayName() != null) b.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta.getLore() != null) for (String line : meta.getLore()) b.append(" | ").append(line);
        return b.toString().replace("\n", "\\n");
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Server

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String getServerId() {
        return new File("").getAbsoluteFile().getName();
    }

    // ---- plug-ins

    private void loadPlugins() {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        // Paper orders loading by each plugin.yml's depend, softdepend and loadbefore lists; these
        // jars load and enable in file-name order only, and each plug-in's loader sees the
        // server's classes but not other plug-ins' classes.
        Arrays.sort(jars);
        // Without --folia the plug-ins cannot see Folia's marker class.
        ClassLoader parent = new ClassLoader(StandInServer.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!folia && name.equals(FOLIA_CLASS)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        for (File jar : jars) {
            try {
                Map<?, ?> yml;
                try (JarFile file = new JarFile(jar);
                     Reader r = new InputStreamReader(file.getInputStream(file.getEntry("plugin.yml")), StandardCharsets.UTF_8)) {
                    yml = new Yaml().load(r);
                }
                if (folia && !Boolean.TRUE.equals(yml.get("folia-supported"))) {
                    throw new IllegalStateException("the plug-in is not marked as supporting Folia");
                }
                PluginDescriptionFile description = new PluginDescriptionFile(yml);
                Loader loader = new Loader(jar.toURI().toURL(), parent, description);
                JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
                plugins.add(plugin);
                if (yml.get("commands") instanceof Map<?, ?> map) map.forEach((name, value) -> addCommand(plugin, String.valueOf(name), value));
                if (yml.get("permissions") instanceof Map<?, ?> map) map.forEach((name, value) -> {
                    Object def = value instanceof Map<?, ?> m ? m.get("default") : null;
                    permissionDefaults.put(String.valueOf(name).toLowerCase(), def == null ? "op" : def.toString().toLowerCase());
                });
            } catch (Exception | LinkageError e) {
                log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        for (JavaPlugin plugin : plugins) pluginManager.enablePlugin(plugin);
    }

    private void addCommand(JavaPlugin plugin, String name, Object value) {
        Map<?, ?> c = value instanceof Map<?, ?> m ? m : Map.of();
        Object a = c.get("aliases");
        List<String> aliases = a instanceof List<?> l ? l.stream().map(String::valueOf).toList() : a == null ? List.of() : List.of(a.toString());
        PluginCommand command = new PluginCommand(name, plugin, c.get("usage") == null ? "/" + name : c.get("usage").toString(), aliases);
        if (c.get("permission") != null) command.setPermission(c.get("permission").toString());
        commands.put(name.toLowerCase(), command);
        // Bukkit also registers every command and alias under a pluginname:label form; only the
        // bare labels are entered here.
        for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    private void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        scheduler.awaitAsync(5_000);
        OUT.flush();
        System.exit(0);
    }

    // ---- commands

    /** Runs a command line (no leading '/') as a server does; false when no plug-in has the command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase();
        PluginCommand command = commands.get(label);
        // A real server also has built-in commands such as op or kick and answers the console with
        // an unknown-command message; here only plug-in commands exist, so any other console line
        // is just echoed.
        if (command == null) {
            if (sender instanceof Player) sender.sendMessage("Unknown command. Type \"/help\" for help.");
            else out("[console ran]", line);
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        try {
            JavaPlugin plugin = (JavaPlugin) command.getPlugin();
            if (!plugin.isEnabled()) throw new IllegalStateException("plug-in " + plugin.getName() + " is disabled");
            if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length))) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (Throwable e) {
            log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // ---- actions

    private Player player(String name) {
        for (Player p : online) if (p.getName().equals(name)) return p;
        throw new IllegalArgumentException(name + " is not online");
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    private void act(String line) {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split(" ");
        switch (w[0]) {
            case "join" -> join(a);
            case "quit" -> quit(player(rest));
            case "console:" -> dispatch(console, rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> tab(player(rest.substring(0, rest.indexOf(':'))), rest.substring(rest.indexOf(':') + 1).stripLeading());
            case "click" -> {
                Player p = player(a[0]);
                if (p.getOpenInventory() == null) throw new IllegalStateException(p.getName() + " has no inventory open");
                pluginManager.callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(a[1])));
            }
            case "close" -> player(rest).closeInventory();
            case "sign" -> sign(player(a[0]), rest.substring(a[0].length()).stripLeading().replace("\\n", "\n"));
            case "move" -> {
                Player p = player(a[0]);
                p.moveTo(new Location(a.length > 4 ? world(a[4]) : p.getWorld(),
                        Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
            }
            case "wait" -> waitTicks(Long.parseLong(rest.trim()));
            default -> {
                if (!w[0].endsWith(":")) throw new IllegalArgumentException("unknown action");
                chat(player(w[0].substring(0, w[0].length() - 1)), rest);
            }
        }
    }

    private void join(String[] a) {
        // A real server lets the new login in and kicks the player already online under that name;
        // here the join fails instead.
        for (Player p : online) if (p.getName().equalsIgnoreCase(a[0])) throw new IllegalStateException(a[0] + " is online");
        boolean op = a.length > 1 && a[1].equals("op");
        Player p = new Player(a[0], op, a.length > 1 && !op ? new HashSet<>(List.of(a[1].toLowerCase().split(","))) : new HashSet<>(),
                new Location(world("world"), 0, 64, 0));
        if (names.put(p.getUniqueId(), p.getName()) == null) {
            try {
                Files.writeString(USER_CACHE, p.getUniqueId() + " " + p.getName() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        online.add(p);
        // A real server also broadcasts a join message to everyone online; nothing beyond what the
        // listeners send reaches anyone here.
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(Player p) {
        p.closeInventory();
        // As with joining, no quit message is broadcast here.
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p);
    }

    private void chat(Player p, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
            pluginManager.callEvent(e);
            if (!e.isCancelled()) dispatch(p, e.getMessage().substring(1));
            return;
        }
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        // Paper fires this event off the main thread; here it runs on the main thread before the
        // chat line is built and sent.
        pluginManager.callEvent(e);
        if (e.isCancelled()) return;
        String line = "<" + p.getName() + "> " + PlainTextComponentSerializer.plainText().serialize(e.message());
        for (Player o : online) o.sendMessage(line);
        console.sendMessage(line);
    }

    /** Prints the completions of the last argument, as a server asks the command's completer. */
    private void tab(Player p, String text) {
        String[] parts = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> offered = List.of();
        if (command != null && (command.getPermission() == null || p.hasPermission(command.getPermission()))) {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                    : command.getExecutor() instanceof TabCompleter t ? t : null;
            try {
                offered = completer == null ? null : completer.onTabComplete(p, command, parts[0], args);
            } catch (Throwable e) {
                log(Level.SEVERE, "Exception when " + p.getName() + " attempted to tab complete " + text, e);
                offered = List.of();
            }
            if (offered == null) {
                String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
                // Bukkit's fallback also leaves out players the sender cannot see and sorts the
                // names case-insensitively; this list keeps the order in which players joined.
                offered = online.stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
            }
        }
        out("[" + p.getName() + " tab]", String.join(", ", offered));
    }

    /** The player writes text on page 1 of the writable book in hand. */
    private void sign(Player p, String text) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() != Material.WRITABLE_BOOK) throw new IllegalStateException(p.getName() + " holds no writable book");
        BookMeta meta = (BookMeta) hand.getItemMeta();
        List<String> pages = meta.getPages();
        if (pages.isEmpty()) pages.add(text);
        else pages.set(0, text);
        meta.setPages(pages.toArray(String[]::new));
        PlayerEditBookEvent e = new PlayerEditBookEvent(p, meta, true);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) hand.setItemMeta(e.getNewBookMeta());
    }

    /** Each tick takes 50 ms; then async work started meanwhile may take up to 20 s to finish. */
    private void waitTicks(long ticks) {
        long next = System.nanoTime();
        for (long i = 0; i < ticks; i++) {
            next += 50_000_000L;
            while (System.nanoTime() < next) LockSupport.parkNanos(next - System.nanoTime());
            scheduler.tick();
        }
        scheduler.awaitAsync(20_000);
    }
}
