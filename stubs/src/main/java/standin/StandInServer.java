// Stand-in for a Paper server: runs one plugin with a main thread, events, commands and players
// typed in as console lines. Not Paper's code.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.NoticeType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: join NAME [IP], quit NAME, say NAME TEXT, console COMMAND, tab NAME PARTIAL-COMMAND,
 * dialog NAME [key=value ...], act NAME move X Y Z|interact|break|drop|inventory, op NAME,
 * wait SECONDS, stop.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final List<String> PLAYER_LINES = List.of("quit", "say", "tab", "dialog", "act");

    private record Handler(EventPriority priority, Class<?> type, Listener listener, Method method) {}

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    final PrintStream out;
    final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    final Set<String> played = new HashSet<>();
    final Set<String> ops = new HashSet<>();
    private final File root;
    private final World world = () -> "world";
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[CONSOLE] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private volatile long tick;
    private volatile boolean running = true;
    private long resumeAt;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    /**
     * Starts the server on plugins/NAME under the working directory, with the jar named by the first
     * argument, or the plugin on the class path when there is none. Standard input gives the lines.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        ClassLoader loader = StandInServer.class.getClassLoader();
        if (args.length > 0) {
            loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, loader);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.submit(line);
                }
            } catch (IOException ignored) {
                // End of input stops the server like the stop line.
            }
            server.submit("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.run(loader);
    }

    /**
     * Loads the plugin that plugin.yml names, enables it, then runs ticks until a stop line, and
     * disables it.
     */
    public void run(ClassLoader loader) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), name);
        out.println("Enabling " + name);
        plugin.onEnable();
        while (running) {
            long started = System.currentTimeMillis();
            tick++;
            for (Task task : tasks) {
                if (task.next <= tick && tasks.contains(task)) {
                    // A period of 0 makes a one-shot task in this stub, so runTaskTimer with
                    // period 0 runs once; CraftBukkit treats a timer period of 0 as every tick and
                    // only negative periods as non-repeating.
                    if (task.period > 0) {
                        task.next += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    safely(task.runnable);
                }
            }
            String line = started >= resumeAt ? lines.poll() : null;
            if (line != null) {
                safely(() -> handle(line));
            }
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - started)));
        }
        out.println("Disabling " + name);
        plugin.onDisable();
        async.shutdownNow();
    }

    public void submit(String line) {
        lines.add(line);
    }

    private void safely(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException | Error e) {
            e.printStackTrace(out);
        }
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        String[] head = line.split(" ", 3);
        String rest = head.length > 2 ? head[2] : "";
        StandInPlayer player = words.length > 1 ? players.get(words[1].toLowerCase()) : null;
        if (player == null && PLAYER_LINES.contains(words[0])) {
            out.println("Not online: " + line);
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> player.leave();
            case "say" -> {
                if (rest.startsWith("/")) {
                    command(player, rest);
                } else if (!call(new AsyncChatEvent(player)).isCancelled()) {
                    out.println("<" + player.getName() + "> " + rest);
                }
            }
            // Console commands go straight to the registered command in this stub, without the
            // ServerCommandEvent that Bukkit fires first for console input.
            case "console" -> dispatch(console, line.trim().split("\\s+", 2)[1], false);
            case "tab" -> dispatch(player, rest.substring(1), true);
            case "dialog" -> click(player, words);
            case "act" -> act(player, words);
            case "op" -> ops.add(words[1].toLowerCase());
            case "wait" -> resumeAt = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            case "stop" -> running = false;
            default -> out.println("Unknown console line: " + line);
        }
    }

    private void join(String name, String ip) {
        StandInPlayer player = new StandInPlayer(this, name, new InetSocketAddress(ip, 25565),
            new Location(world, 0, 64, 0, 0, 0));
        players.put(name.toLowerCase(), player);
        out.println(name + " joined the game from " + ip);
        call(new PlayerJoinEvent(player));
        played.add(name.toLowerCase());
    }

    private void command(StandInPlayer player, String message) {
        PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, message));
        if (!event.isCancelled()) {
            out.println(player.getName() + " issued server command: " + event.getMessage());
            dispatch(player, event.getMessage().substring(1), false);
        }
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] parts = tab ? commandLine.split(" ", -1) : commandLine.trim().split("\\s+");
        BasicCommand command = commands.get(parts[0].toLowerCase());
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        CommandSourceStack stack = () -> sender;
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
        } else if (tab) {
            out.println("[" + sender.getName() + " tab] " + String.join(", ", command.suggest(stack, args)));
        } else {
            command.execute(stack, args);
        }
    }

    /**
     * Presses the button of the last dialog the player was shown; inputs not given are sent empty.
     */
    private void click(StandInPlayer player, String[] words) {
        DialogRegistryEntry dialog = player.dialog;
        if (dialog == null) {
            out.println(player.getName() + " has no dialog open");
            return;
        }
        player.dialog = null;
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            values.put(input.key(), "");
        }
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            values.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        var action = (DialogAction.CustomClickAction) ((NoticeType) dialog.type()).action().action();
        PlayerGameConnection connection = () -> player;
        call(new PlayerCustomClickEvent(action.id(), connection) {
            @Override
            public DialogResponseView getDialogResponseView() {
                return values::get;
            }
        });
    }

    private void act(StandInPlayer player, String[] words) {
        Event event = switch (words[2]) {
            case "move" -> new PlayerMoveEvent(player, player.getLocation(), new Location(world,
                Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0));
            case "interact" -> new PlayerInteractEvent(player);
            case "break" -> new BlockBreakEvent(player);
            case "drop" -> new PlayerDropItemEvent(player);
            case "inventory" -> new InventoryClickEvent(player);
            default -> throw new IllegalArgumentException("Unknown action: " + words[2]);
        };
        boolean cancelled = call(event).isCancelled();
        out.println("[" + player.getName() + " " + words[2] + "] " + (cancelled ? "cancelled" : "allowed"));
        if (!cancelled && event instanceof PlayerMoveEvent move) {
            player.location = move.getTo();
        }
    }

    <T extends Event> T call(T event) {
        for (Handler handler : handlers) {
            if (handler.type().isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace(out);
                }
            }
        }
        return event;
    }

    public void registerCommand(String label, BasicCommand command) {
        commands.put(label.toLowerCase(), command);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                // Only public methods found by getMethods are registered in this stub, and
                // ignoreCancelled is never read, so every matching handler gets the event even
                // after an earlier one cancelled it; Bukkit also registers non-public declared
                // handler methods and skips an already cancelled event for a handler that sets
                // ignoreCancelled.
                handlers.add(new Handler(annotation.priority(), method.getParameterTypes()[0], listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = async.submit(() -> safely(task));
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer online = players.get(name.toLowerCase());
        return online != null ? online : new StandInPlayer(this, name, null, null);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }
}
