// Stand-in for a Bukkit-family server (a host program, not rebuilt): just what the plugin's code calls.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class BukkitServerStandIn implements Server {

    private static final long TICK_MILLIS = 50;

    private final Logger logger = Logger.getLogger("Server");
    private final Thread primaryThread = Thread.currentThread();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final PluginManagerStandIn pluginManager = new PluginManagerStandIn();
    private final SchedulerStandIn scheduler = new SchedulerStandIn();
    private final MessengerStandIn messenger = new MessengerStandIn();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            logger.info(message);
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

    @Override
    public String getName() {
        return "Bukkit stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getBukkitVersion() {
        return "stand-in";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public int getPort() {
        return 25565;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = pluginManager.commandMap.knownCommands().get(parts[0].toLowerCase());
        if (command == null)
            return false;
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public void shutdown() {
        for (Plugin plugin : pluginManager.getPlugins())
            pluginManager.disablePlugin(plugin);
        scheduler.executor.shutdownNow();
    }

    /** What the host's plugin loader does when it has created a plugin. */
    public void addPlugin(Plugin plugin) {
        pluginManager.plugins.put(plugin.getName(), plugin);
    }

    static final class CommandMapStandIn extends SimpleCommandMap {

        Map<String, Command> knownCommands() {
            return knownCommands;
        }
    }

    static final class PluginManagerStandIn implements PluginManager {

        // named as the host's field, which the plugin reads by reflection
        private final CommandMapStandIn commandMap = new CommandMapStandIn();
        final Map<String, Plugin> plugins = new LinkedHashMap<>();
        final Map<Plugin, List<Listener>> listeners = new LinkedHashMap<>();

        @Override
        public Plugin getPlugin(String name) {
            return plugins.get(name);
        }

        @Override
        public Plugin[] getPlugins() {
            return plugins.values().toArray(new Plugin[0]);
        }

        @Override
        public void disablePlugin(Plugin plugin) {
            if (plugin instanceof JavaPlugin javaPlugin)
                javaPlugin.setEnabled(false);
            listeners.remove(plugin);
        }

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() != 1)
                    throw new IllegalArgumentException("an event handler takes one event: " + method);
            listeners.computeIfAbsent(plugin, key -> new ArrayList<>()).add(listener);
        }
    }

    static final class SchedulerStandIn implements BukkitScheduler {

        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "Scheduler stand-in");
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new LinkedHashMap<>();

        private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
            Task task = new Task(ids.incrementAndGet(), plugin);
            task.future = period > 0
                    ? executor.scheduleAtFixedRate(runnable, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS)
                    : executor.schedule(runnable, delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
            tasks.put(task.id, task);
            return task;
        }

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(plugin, task, 0, 0);
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            return schedule(plugin, task, 0, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return schedule(plugin, task, delay, 0);
        }

        @Override
        public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
            return schedule(plugin, task, delay, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(plugin, task, delay, Math.max(1, period));
        }

        @Override
        public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(plugin, task, delay, Math.max(1, period));
        }

        @Override
        public synchronized void cancelTasks(Plugin plugin) {
            for (Task task : new ArrayList<>(tasks.values()))
                if (task.plugin == plugin)
                    task.cancel();
        }

        final class Task implements BukkitTask {

            final int id;
            final Plugin plugin;
            ScheduledFuture<?> future;

            Task(int id, Plugin plugin) {
                this.id = id;
                this.plugin = plugin;
            }

            @Override
            public int getTaskId() {
                return id;
            }

            @Override
            public void cancel() {
                future.cancel(false);
                synchronized (SchedulerStandIn.this) {
                    tasks.remove(id);
                }
            }
        }
    }

    static final class MessengerStandIn implements Messenger {

        private final Set<String> outgoing = new HashSet<>();
        private final Map<String, PluginMessageListener> incoming = new LinkedHashMap<>();

        private static String key(Plugin plugin, String channel) {
            return plugin.getName() + "\0" + channel;
        }

        @Override
        public synchronized boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
            return incoming.containsKey(key(plugin, channel));
        }

        @Override
        public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
            return outgoing.contains(key(plugin, channel));
        }

        @Override
        public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
            incoming.put(key(plugin, channel), listener);
        }

        @Override
        public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
            outgoing.add(key(plugin, channel));
        }

        @Override
        public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
            incoming.remove(key(plugin, channel));
        }

        @Override
        public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
            outgoing.remove(key(plugin, channel));
        }
    }
}
