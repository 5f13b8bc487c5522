// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: plug-ins, players, a main thread that ticks, and the console lines of HOST.md.
 * run(line) may be called from any thread; the work happens on the main thread between ticks.
 */
public final class StandInServer implements Server {
    static final String USAGE = "Lines: join NAME | quit NAME | op NAME | deop NAME | perm NAME NODE | unperm NAME NODE"
            + " | give NAME MATERIAL [AMOUNT] | NAME: /LINE | /LINE | tab NAME|console /LINE | click NAME RAWSLOT [left|right]"
            + " | close NAME | show NAME | inv NAME | rightclick NAME block MATERIAL | rightclick NAME air | damage NAME"
            + " | wait TICKS | stop";
    private static final Pattern LEGACY = Pattern.compile("[§&][0-9a-fk-orxA-FK-ORX]");
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\S+): /(.*)");
    private static final Pattern TAB_LINE = Pattern.compile("tab (\\S+) /(.*)");
    private static Handler rootHandler; // the JUL root handler of the running server

    static {
        // With one core to spare CompletableFuture would run async work on threads of its own;
        // on the common pool, settle() can see when the plug-in's storage work is done.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
    }

    private final File folder;
    private final PrintStream out;
    private final long tickNanos;
    private final StringBuilder output = new StringBuilder();
    private final Scheduler scheduler = new Scheduler(this);
    private final Events events = new Events(this);
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> permissions = new ConcurrentHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private final Thread main;
    private final CommandSender console = new Console();
    private volatile boolean running = true;
    private boolean stopped;
    private long ticksDone;

    public StandInServer(File folder, PrintStream out, long tickMillis) {
        this.folder = folder;
        this.out = out;
        this.tickNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(1, tickMillis));
        Bukkit.setServer(this);
        synchronized (StandInServer.class) {
            Logger root = Logger.getLogger("");
            for (Handler h : root.getHandlers()) root.removeHandler(h);
            root.addHandler(rootHandler = new LogHandler(null, Level.WARNING));
        }
        loadPlayers();
        main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    // ── Output ────────────────────────────────────────────────────────────────

    /** Prints a line (or several) to out and to output(). */
    public void print(String text) {
        synchronized (output) {
            output.append(text).append('\n');
            out.println(text);
        }
    }

    /** Everything printed so far. */
    public String output() {
        synchronized (output) { return output.toString(); }
    }

    void error(String message, Throwable t) { print("[server] [SEVERE] " + message + "\n" + trace(t)); }

    private static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }

    /** Legacy § and & colour codes removed. */
    public static String strip(String s) { return s == null ? "null" : LEGACY.matcher(s).replaceAll(""); }

    public static String plain(Component c) {
        return c == null ? "" : strip(PlainTextComponentSerializer.plainText().serialize(c));
    }

    /** Prints [name] message, with [LEVEL] from WARNING up and the stack trace of a thrown exception. */
    private final class LogHandler extends Handler {
        private final String name; // null: the last part of the logger's name
        private final SimpleFormatter format = new SimpleFormatter();

        LogHandler(String name, Level level) {
            this.name = name;
            setLevel(level);
        }

        @Override public void publish(LogRecord r) {
            if (!isLoggable(r)) return;
            String n = name != null ? name : r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "server"
                    : r.getLoggerName().substring(r.getLoggerName().lastIndexOf('.') + 1);
            String level = r.getLevel().intValue() >= Level.WARNING.intValue() ? "[" + r.getLevel().getName() + "] " : "";
            String text = "[" + n + "] " + level + format.formatMessage(r);
            print(r.getThrown() == null ? text : text + "\n" + trace(r.getThrown()));
        }

        @Override public void flush() {}
        @Override public void close() {}
    }

    // ── Main thread ───────────────────────────────────────────────────────────

    /** Ticks; between two ticks it runs at most one job (a console line), so a tick passes between two lines. */
    private void loop() {
        long next = System.nanoTime() + tickNanos;
        boolean gap = false; // a tick has passed since the last job
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                scheduler.tick();
                synchronized (tickLock) {
                    ticksDone++;
                    tickLock.notifyAll();
                }
                next += tickNanos;
                gap = true;
                continue;
            }
            try {
                Runnable job = gap ? jobs.poll(wait, TimeUnit.NANOSECONDS) : null;
                if (job != null) {
                    job.run();
                    gap = false;
                } else if (!gap) {
                    TimeUnit.NANOSECONDS.sleep(wait);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (jobs) { running = false; }
        for (Runnable job; (job = jobs.poll()) != null; ) job.run();
        synchronized (tickLock) { tickLock.notifyAll(); }
    }

    /** Runs on the main thread (now if this is it) and waits for it; errors are printed. */
    private void onMain(Runnable r) {
        Runnable job = () -> {
            try {
                r.run();
            } catch (Throwable t) {
                error("Error on the main thread", t);
            }
        };
        if (Thread.currentThread() == main) {
            job.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        synchronized (jobs) {
            if (!running) {
                print("[server] The server is stopped");
                return;
            }
            jobs.add(() -> {
                job.run();
                done.complete(null);
            });
        }
        done.join();
    }

    /**
     * Paces the console like a person: a line runs once the async work of the lines before it
     * (the plug-in's storage calls on the common pool) is done and the tasks it scheduled have run.
     */
    private void settle() {
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        waitTicks(2);
    }

    /** Blocks the caller (not the main thread) until n more ticks have passed. */
    public void waitTicks(long n) {
        if (Thread.currentThread() == main) throw new IllegalStateException("wait on the main thread");
        synchronized (tickLock) {
            long target = ticksDone + n;
            try {
                while (ticksDone < target && running) tickLock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ── Plug-ins ──────────────────────────────────────────────────────────────

    /** Loads and enables every plugins/*.jar of the folder. */
    public void loadPluginJars() {
        File[] jars = new File(folder, "plugins").listFiles(f -> f.getName().endsWith(".jar"));
        if (jars == null) return;
        // Jars load and enable one at a time in file-name order, each enabled at once. Paper loads
        // all plug-ins first and orders them by depend, softdepend and loadbefore, which this stub
        // reads nowhere.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                    @Override public URL getResource(String name) { // the plug-in's own files first
                        URL own = findResource(name);
                        return own != null ? own : super.getResource(name);
                    }
                };
                loaders.add(loader);
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) print("[server] [SEVERE] " + jar.getName() + " has no plugin.yml");
                else load(loader, yml);
            } catch (Exception e) {
                error("Could not load " + jar, e);
            }
        }
    }

    /** Loads and enables the plug-in whose plugin.yml is a resource of this loader (for tests); null if it failed. */
    public JavaPlugin loadPlugin(ClassLoader loader) { return load(loader, loader.getResource("plugin.yml")); }

    private JavaPlugin load(ClassLoader loader, URL yml) {
        JavaPlugin[] result = new JavaPlugin[1];
        onMain(() -> {
            PluginDescriptionFile d;
            try {
                URLConnection c = yml.openConnection();
                c.setUseCaches(false);
                try (InputStream in = c.getInputStream()) { d = new PluginDescriptionFile(in); }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + yml, e);
            }
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.INFO);
            logger.addHandler(new LogHandler(d.getName(), Level.ALL));
            PluginInit.CURRENT.set(new PluginInit(this, d, new File(folder, "plugins/" + d.getName()), loader, logger));
            JavaPlugin p;
            try {
                p = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + d.getMain(), e);
            } finally {
                PluginInit.CURRENT.remove();
            }
            d.getPermissions().forEach((node, entries) -> permissions.put(node.toLowerCase(Locale.ROOT), entries));
            plugins.add(p);
            result[0] = p;
            logger.info("Enabling " + d.getName() + " v" + d.getVersion());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                error("Error occurred while enabling " + d.getName(), t);
                disable(p);
            }
        });
        return result[0];
    }

    /** onDisable (events still delivered meanwhile), then its handlers and tasks are dropped. */
    void disable(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                error("Error occurred while disabling " + plugin.getName(), t);
            }
        }
        scheduler.cancelTasks(plugin);
        events.unregister(plugin);
    }

    void callEvent(Event event) { events.callEvent(event); }

    /** The `stop` line: disables the plug-ins, stops the threads, and frees Bukkit for a new server. */
    public void shutdown() {
        if (Thread.currentThread() == main) throw new IllegalStateException("shutdown on the main thread");
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        settle();
        print("[server] Stopping the server");
        onMain(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        });
        synchronized (jobs) { running = false; }
        try {
            main.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        savePlayers();
        scheduler.shutdown();
        for (URLClassLoader l : loaders) {
            try {
                l.close();
            } catch (Exception ignored) {
                // nothing to do
            }
        }
        synchronized (StandInServer.class) { Logger.getLogger("").removeHandler(rootHandler); }
        Bukkit.setServer(null);
        print("[server] Server stopped");
    }

    // ── Permissions ───────────────────────────────────────────────────────────

    /** Granted nodes, else plugin.yml's default of a declared node, else (undeclared) only ops; children follow. */
    boolean hasPermission(StandInPlayer p, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((n, entries) -> {
            String def = String.valueOf(entries.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
            boolean given = switch (def) {
                case "true" -> true;
                case "op", "isop", "operator" -> p.op;
                case "not op", "notop", "!op", "!operator" -> !p.op;
                default -> false;
            };
            if (given) addTree(effective, n, true);
        });
        for (String g : p.grants) addTree(effective, g, true);
        Boolean v = effective.get(node.toLowerCase(Locale.ROOT));
        return v != null ? v : !permissions.containsKey(node.toLowerCase(Locale.ROOT)) && p.op;
    }

    private void addTree(Map<String, Boolean> effective, String node, boolean value) {
        if (Boolean.valueOf(value).equals(effective.put(node, value))) return;
        Map<String, Object> entries = permissions.get(node);
        if (entries != null && entries.get("children") instanceof Map<?, ?> children)
            children.forEach((c, v) -> addTree(effective, String.valueOf(c).toLowerCase(Locale.ROOT), Boolean.TRUE.equals(v) == value));
    }

    // ── Players ───────────────────────────────────────────────────────────────

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized StandInPlayer record(String name) {
        for (StandInPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        StandInPlayer p = new StandInPlayer(this, name);
        players.add(p);
        return p;
    }

    /** players.dat beside plugins/: the players who have played, with their persistent data, as a world keeps them. */
    @SuppressWarnings("unchecked")
    private void loadPlayers() {
        File file = new File(folder, "players.dat");
        if (!file.isFile()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            ((Map<String, Map<String, Object>>) in.readObject()).forEach((name, data) -> {
                StandInPlayer p = record(name);
                p.playedBefore = true;
                p.restore(data);
            });
        } catch (IOException | ClassNotFoundException e) {
            error("Could not read " + file, e);
        }
    }

    private void savePlayers() {
        HashMap<String, Map<String, Object>> all = new HashMap<>();
        for (StandInPlayer p : players) if (p.playedBefore) all.put(p.getName(), p.saved());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "players.dat")))) {
            out.writeObject(all);
        } catch (IOException e) {
            error("Could not write players.dat", e);
        }
    }

    StandInPlayer known(UUID id) {
        for (StandInPlayer p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = (StandInPlayer) getPlayerExact(name);
        if (p == null) print("[server] " + name + " is not online");
        return p;
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return events; }
    /**
     * A snapshot of who is online at the call, unlike Paper, which gives a live unmodifiable view
     * of its player list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.stream().filter(p -> p.online).toList(); }

    @Override public Player getPlayer(UUID id) {
        StandInPlayer p = known(id);
        return p != null && p.online ? p : null;
    }

    @Override public Player getPlayerExact(String name) {
        for (StandInPlayer p : players) if (p.online && p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * There is no profile lookup: an unknown name gets its offline-mode UUID, as on an
     * offline-mode server, whereas an online-mode Paper server may look the name up on the web.
     */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = null;
        for (StandInPlayer q : players) if (q.getName().equalsIgnoreCase(name)) p = q;
        if (p != null && p.online) return p;
        return new StandInPlayer.Offline(this, p != null ? p.getName() : name, offlineUuid(p != null ? p.getName() : name));
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = known(id);
        if (p != null && p.online) return p;
        return new StandInPlayer.Offline(this, p != null ? p.getName() : null, id);
    }

    @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(holder, size, title);
    }

    private final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[console] " + strip(message)); }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // ── Console ───────────────────────────────────────────────────────────────

    /** Runs one console line and returns what was printed meanwhile (the echoed "> line" first). */
    public String run(String line) {
        int start;
        synchronized (output) { start = output.length(); }
        String[] w = line.trim().split("\\s+");
        if (!w[0].isEmpty() && !w[0].startsWith("#")) {
            if (!w[0].equals("wait")) settle();
            print("> " + line);
            try {
                switch (w[0]) {
                    case "wait" -> waitTicks(Long.parseLong(w[1]));
                    case "stop" -> shutdown();
                    default -> onMain(() -> execute(line.stripLeading(), w));
                }
            } catch (RuntimeException e) {
                print("[server] " + USAGE);
            }
        }
        synchronized (output) { return output.substring(start); }
    }

    private void execute(String line, String[] w) {
        Matcher m = PLAYER_LINE.matcher(line);
        Matcher tab = TAB_LINE.matcher(line);
        try {
            if (tab.matches()) {
                CommandSender sender = tab.group(1).equalsIgnoreCase("console") ? console : online(tab.group(1));
                if (sender != null) print(("[tab] " + String.join(", ", complete(sender, tab.group(2)))).stripTrailing());
            } else if (m.matches()) {
                StandInPlayer p = online(m.group(1));
                if (p != null) dispatch(p, m.group(2));
            } else if (line.startsWith("/")) {
                dispatch(console, line.substring(1));
            } else {
                switch (w[0]) {
                    case "join" -> join(w[1]);
                    case "quit" -> quit(w[1]);
                    case "op", "deop" -> {
                        StandInPlayer p = record(w[1]);
                        p.op = w[0].equals("op");
                        print("[server] Made " + p.getName() + (p.op ? " a server operator" : " no longer a server operator"));
                    }
                    case "perm", "unperm" -> {
                        StandInPlayer p = record(w[1]);
                        String node = w[2].toLowerCase(Locale.ROOT);
                        if (w[0].equals("perm")) p.grants.add(node);
                        else p.grants.remove(node);
                        print("[server] " + p.getName() + (w[0].equals("perm") ? ": +" : ": -") + node);
                    }
                    case "give" -> give(w[1], Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                    case "click" -> click(w[1], Integer.parseInt(w[2]),
                            w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                    case "close" -> {
                        StandInPlayer p = online(w[1]);
                        if (p != null) p.closeInventory();
                    }
                    case "show", "inv" -> show(w[1], w[0].equals("inv"));
                    case "rightclick" -> rightClick(w[1], switch (w[2]) {
                        case "air" -> null;
                        case "block" -> Material.valueOf(w[3].toUpperCase(Locale.ROOT));
                        default -> throw new IllegalArgumentException(w[2]);
                    });
                    case "damage" -> {
                        StandInPlayer p = online(w[1]);
                        if (p == null) return;
                        EntityDamageEvent e = new EntityDamageEvent(p);
                        events.callEvent(e);
                        if (!e.isCancelled()) print("[" + p.getName() + "] (takes damage)");
                    }
                    default -> print("[server] " + USAGE);
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("[server] " + USAGE);
        }
    }

    private PluginCommand command(String label) {
        for (JavaPlugin p : plugins) {
            PluginCommand c = p.getCommand(label);
            if (c != null) return c;
        }
        return null;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand c = command(parts[0]);
        if (c == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        try {
            c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            error("Unhandled exception executing command '" + commandLine + "' in plugin " + c.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Completions of a partial command line (without its slash); a trailing space means a new, empty argument. */
    private List<String> complete(CommandSender sender, String text) {
        int space = text.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            // Labels come without any permission check and without the "plugin:command" forms that
            // Paper also offers for completion.
            for (JavaPlugin p : plugins)
                p.getDescription().getCommands().forEach((name, entries) -> {
                    PluginCommand c = p.getCommand(name);
                    for (String l : concat(name, c.getAliases())) if (l.startsWith(text.toLowerCase(Locale.ROOT))) labels.add(l);
                });
            labels.sort(null);
            return labels;
        }
        PluginCommand c = command(text.substring(0, space));
        if (c == null) return List.of();
        try {
            return c.tabComplete(sender, text.substring(0, space), text.substring(space + 1).split(" ", -1));
        } catch (Throwable t) {
            error("Exception when " + sender.getName() + " attempted to tab complete " + text, t);
            return List.of();
        }
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>(rest);
        all.add(0, first);
        return all;
    }

    private void join(String name) {
        StandInPlayer p = record(name);
        if (p.online) {
            print("[server] " + p.getName() + " is already online");
            return;
        }
        p.online = true;
        // Only PlayerJoinEvent is fired; the pre-login and login events that Paper fires before it
        // never happen here. playedBefore is set after the event, so during a first join
        // hasPlayedBefore() gives false, as it does on Paper.
        events.callEvent(new PlayerJoinEvent(p));
        p.playedBefore = true;
        print("[server] " + p.getName() + " joined the game");
    }

    private void quit(String name) {
        StandInPlayer p = online(name);
        if (p == null) return;
        p.closeInventory();
        events.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        print("[server] " + p.getName() + " left the game");
    }

    private void give(String name, Material type, int amount) {
        StandInPlayer p = online(name);
        if (p == null) return;
        // The item goes only into the first empty slot and is never merged into an existing stack
        // of the same type, unlike vanilla /give.
        int slot = p.inventory.firstEmpty();
        if (slot < 0) {
            print("[server] " + p.getName() + "'s inventory is full");
            return;
        }
        p.inventory.setItem(slot, new ItemStack(type, amount));
        print("[server] Gave " + type + " x" + amount + " to " + p.getName() + " (slot " + slot + ")");
    }

    private void rightClick(String name, Material blockType) {
        StandInPlayer p = online(name);
        if (p == null) return;
        Block block = blockType == null ? null : () -> blockType;
        PlayerInteractEvent e = new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                p.inventory.getItem(0), block);
        events.callEvent(e);
        if (!e.isCancelled())
            print("[" + p.getName() + "] " + (blockType == Material.ENDER_CHEST ? "(vanilla ender chest opens)" : "(vanilla action)"));
    }

    /** InventoryClickEvent; when no handler cancels it, the item moves between the slot and the cursor. */
    private void click(String name, int raw, ClickType type) {
        StandInPlayer p = online(name);
        if (p == null) return;
        InventoryView view = p.getOpenInventory();
        // With nothing open, the top here is the 5-slot crafting grid followed directly by the 36
        // own slots. Paper's player view also has armour and off-hand slots, so its raw numbers
        // differ from this layout.
        int topSize = view.getTopInventory().getSize();
        if (raw < 0 || raw >= topSize + 36) {
            print("[server] No slot " + raw + " in " + p.getName() + "'s view");
            return;
        }
        InventoryClickEvent e = new InventoryClickEvent(view, raw, type);
        events.callEvent(e);
        if (e.isCancelled() || p.getOpenInventory() != view) return;
        Inventory inv = raw < topSize ? view.getTopInventory() : view.getBottomInventory();
        // Bottom raw slots map straight onto slots 0 to 35 here, hotbar first. Paper puts the main
        // rows (slots 9 to 35) right after the top and the hotbar (0 to 8) last. With a 27-slot
        // top, raw 27 is slot 0 here but slot 9 on Paper.
        int slot = raw < topSize ? raw : raw - topSize;
        ItemStack item = inv.getItem(slot), cursor = view.getCursor();
        // Any click type other than RIGHT moves items as a left click does. Shift, number-key,
        // drop and double clicks get none of the special handling they have on Paper.
        boolean right = type == ClickType.RIGHT;
        if (cursor == null) {
            if (item == null) return;
            int take = right ? (item.getAmount() + 1) / 2 : item.getAmount();
            view.setCursor(withAmount(item, take));
            inv.setItem(slot, withAmount(item, item.getAmount() - take));
        } else if (item == null) {
            int put = right ? 1 : cursor.getAmount();
            inv.setItem(slot, withAmount(cursor, put));
            view.setCursor(withAmount(cursor, cursor.getAmount() - put));
        } else if (withAmount(item, 1).equals(withAmount(cursor, 1))) {
            int put = Math.min(right ? 1 : cursor.getAmount(), item.getType().getMaxStackSize() - item.getAmount());
            if (put <= 0) return;
            inv.setItem(slot, withAmount(item, item.getAmount() + put));
            view.setCursor(withAmount(cursor, cursor.getAmount() - put));
        } else {
            inv.setItem(slot, cursor);
            view.setCursor(item.clone());
        }
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** show: the open view (title, size, non-empty top slots, cursor); inv: the player's own 36 slots. */
    private void show(String name, boolean own) {
        StandInPlayer p = online(name);
        if (p == null) return;
        StandInInventory.View view = p.open;
        StringBuilder b = new StringBuilder();
        if (own) {
            b.append("[inv] ").append(p.getName());
            slots(b, p.inventory);
        } else if (view == null) {
            b.append("[show] ").append(p.getName()).append(": no open inventory");
        } else {
            b.append("[show] ").append(p.getName()).append(": \"").append(plain(view.title())).append("\" size ")
                    .append(view.getTopInventory().getSize());
            slots(b, view.getTopInventory());
            ItemStack c = view.getCursor();
            b.append("\n  cursor: ").append(c == null ? "empty" : c.getType() + " x" + c.getAmount());
        }
        print(b.toString());
    }

    private static void slots(StringBuilder b, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            b.append("\n  slot ").append(i).append(": ").append(item.getType()).append(" x").append(item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.displayName() != null) b.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta.lore() != null) b.append(" [").append(String.join(" | ", meta.lore().stream().map(StandInServer::plain).toList())).append(']');
        }
    }
}
